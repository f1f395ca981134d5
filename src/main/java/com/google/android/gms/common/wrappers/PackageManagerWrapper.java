/*
 * Thin helpers over the context's PackageManager, AppOpsManager and permission check. Looking up a
 * package that is not installed throws NameNotFoundException to the caller instead of returning
 * null.
 */
package com.google.android.gms.common.wrappers;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageManagerWrapper {
    private final Context context;

    public PackageManagerWrapper(Context context) {
        this.context = context;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Tells whether packageName belongs to uid. On API 19 and later, AppOpsManager.checkPackage
     * throws SecurityException when it does not, which becomes false. On older versions the
     * package names registered for the uid are searched for an exact match.
     */
    @TargetApi(value=19) public final boolean uidHasPackageName(int uid, String packageName) {
        if(PlatformVersion.isAtLeastKitKat()) {
            try {
                ((AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE)).checkPackage(uid, packageName);
                return true;
            }
            catch(SecurityException unused) {
                return false;
            }
        }

        String[] packages = this.context.getPackageManager().getPackagesForUid(uid);
        // A null packageName, or a uid with no registered packages, gives false.
        if(packageName != null) {
            if(packages == null) {
            }
            else {
                int i = 0;
                while(i < packages.length) {
                    if(packageName.equals(packages[i])) {
                        return true;
                    }
                    else {
                        ++i;
                    }
                }

                return false;
            }
        }

        return false;
    }

    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Looks the package up with no extra flags and then asks for its label. An unknown name
        // throws before any label is read.
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public int checkCallingOrSelfPermission(String permission) {
        return this.context.checkCallingOrSelfPermission(permission);
    }
}
