package com.google.android.gms.common.api.internal;

final class l1 implements Runnable {
    private final k1 b;

    l1(k1 owner) {
        this.b = owner;
    }

    @Override
    public final void run() {
        b.h.b(new com.google.android.gms.common.ConnectionResult(4));
    }
}
