/*
 * Reads the string stored under io.fabric.unity.crashlytics.version in the named package's
 * manifest metadata. The result is null when the package has no metadata or the entry is missing.
 */
package com.crashlytics.android.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

class ManifestUnityVersionProvider implements UnityVersionProvider {

    private final Context context;
    private final String packageName;

    public ManifestUnityVersionProvider(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public String getUnityVersion() {
        String unityVersion = null;
        final PackageManager pm = context.getPackageManager();
        // Any exception, including PackageManager.NameNotFoundException for an unknown package
        // name, is swallowed, so callers only ever see a string or null.
        try {
            final ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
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
