package com.google.android.gms.common.n;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.util.g_2;

public class a {
    private final Context a;

    public a(Context context) {
        super();
        this.a = context;
    }

    public ApplicationInfo a(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public PackageInfo b(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getPackageInfo(packageName, flags);
    }

    @TargetApi(value=19) public final boolean a(int uid, String packageName) {
        if(g_2.e()) {
            try {
                ((AppOpsManager)this.a.getSystemService("appops")).checkPackage(uid, packageName);
                return true;
            }
            catch(SecurityException unused) {
                return false;
            }
        }

        String[] packages = this.a.getPackageManager().getPackagesForUid(uid);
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

    public CharSequence b(String packageName) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationLabel(this.a.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public int a(String permission) {
        return this.a.checkCallingOrSelfPermission(permission);
    }
}
