/*
 * Platform version checks.
 */
package com.google.android.gms.common.util;

import android.os.Build;

public final class g_2 {

    /** Whether the device runs API 19 (KitKat) or later. */
    public static boolean e() {
        return Build.VERSION.SDK_INT >= 19;
    }
}
