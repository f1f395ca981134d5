/*
 * A connection attempt whose failures are reported to failureListener; SignInRequiredReporter runs on
 * its behalf to report that sign-in is required.
 */
package com.google.android.gms.common.api.internal;

class ConnectionAttempt {
    /** Told the result that ends the attempt. */
    final FailureListener failureListener;

    ConnectionAttempt(FailureListener failureListener) {
        this.failureListener = failureListener;
    }

    interface FailureListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }
}
