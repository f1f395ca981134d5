/*
 * Process-wide setup that runs before any activity: it starts Crashlytics crash reporting, fills
 * the shared AppPaths fields and records the screen size for DialogHelper.
 */
package com.pelvinor.cloud.base;

import com.pelvinor.cloud.utilities.DialogHelper;

public class Application extends android.app.Application {

    public static String appLabel;
    public static String appScheme;

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize crashlytics
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        // populates app paths
        AppPaths.packageName = getApplicationContext().getPackageName();
        // Each directory ends in a slash so callers can append file names, or is empty when
        // external storage is unavailable.
        AppPaths.cacheDir = (getApplicationContext().getExternalCacheDir() != null) ? getApplicationContext().getExternalCacheDir().getAbsolutePath()+"/" : "";
        AppPaths.filesDir = (getApplicationContext().getExternalFilesDir(null) != null) ? getApplicationContext().getExternalFilesDir(null).getAbsolutePath()+"/" : "";

        DialogHelper.initScreenSize(getApplicationContext());
    }
}
