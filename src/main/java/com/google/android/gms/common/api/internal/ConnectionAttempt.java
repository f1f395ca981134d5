/*
 * A connection attempt whose failures are reported to h; l1 runs on its behalf to report that
 * sign-in is required.
 */
package com.google.android.gms.common.api.internal;

class k1 {
    /** Told the result that ends the attempt. */
    final a h;

    k1(a h) {
        this.h = h;
    }

    interface a {
        void b(com.google.android.gms.common.ConnectionResult result);
    }
}
