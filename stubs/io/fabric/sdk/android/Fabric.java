// Stand-in for io.fabric.sdk.android.Fabric (Fabric, not usable from Maven): only the members this app calls.
// Nothing is sent anywhere: with() keeps nothing, and the logger is the project's LevelLogger.
package io.fabric.sdk.android;

import android.content.Context;

import app.support.LevelLogger;
import app.support.Logger;

public class Fabric {
    private static Fabric singleton;
    private static final Logger logger = new LevelLogger();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null)
            singleton = new Fabric();
        return singleton;
    }

    public static Logger getLogger() {
        return logger;
    }
}
