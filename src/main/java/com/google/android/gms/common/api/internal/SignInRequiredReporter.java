/*
 * A Runnable that passes a ConnectionResult built with code 4 to the failure listener of its
 * attempt.
 */
package com.google.android.gms.common.api.internal;

final class SignInRequiredReporter implements Runnable {
    private final ConnectionAttempt attempt;

    SignInRequiredReporter(ConnectionAttempt attempt) {
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        attempt.failureListener.onConnectionFailed(new com.google.android.gms.common.ConnectionResult(4));
    }
}
