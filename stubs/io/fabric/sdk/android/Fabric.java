// Stand-in for io.fabric.sdk.android.Fabric (Fabric, not usable from Maven): only the members this app calls.
// Nothing is sent anywhere: with() keeps the kits, and the logger is the project's LevelLogger.
package io.fabric.sdk.android;

import android.content.Context;

import app.support.LevelLogger;
import app.support.Logger;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric singleton;
    private static final Logger logger = new LevelLogger();

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, Kit... kits) {
        this.context = context;
        this.kits = Arrays.asList(kits);
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null)
            singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context, kits);
        return singleton;
    }

    public static Logger getLogger() {
        return logger;
    }
}
