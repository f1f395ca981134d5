/*
 * Platform version checks.
 */
package com.google.android.gms.common.util;

import android.os.Build;

public final class PlatformVersion {

    /** Whether the device runs API 19 (KitKat) or later. */
    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
