/*
 * Reads the string stored under io.fabric.unity.crashlytics.version in the named package's
 * manifest metadata. The result is null when the package has no metadata or the entry is missing.
 */
package com.crashlytics.android.e;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

class z implements t0 {

    private final Context a;
    private final String b;

    public z(Context context, String packageName) {
        this.a = context;
        this.b = packageName;
    }

    @Override
    public String a() {
        String unityVersion = null;
        final PackageManager pm = a.getPackageManager();
        // Any exception, including PackageManager.NameNotFoundException for an unknown package
        // name, is swallowed, so callers only ever see a string or null.
        try {
            final ApplicationInfo appInfo = pm.getApplicationInfo(b,
                    PackageManager.GET_META_DATA);
            final Bundle appMetadata = appInfo.metaData;
            if (appMetadata != null) {
                unityVersion = appMetadata.getString("io.fabric.unity.crashlytics.version");
            }
        }
        catch(Exception e) {
            // Ignored; no version is reported.
        }
        return unityVersion;
    }
}
