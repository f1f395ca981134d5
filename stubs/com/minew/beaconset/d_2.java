// Stand-in for com.minew.beaconset.d_2, a connection to one beacon of the Minew BeaconSET SDK (vendor jar, not
// served): only the members this app calls. a() connects (the state moves to connected on the main looper),
// b() disconnects, b_3 is the state, a(e_2) sets the listener.
package com.minew.beaconset;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class d_2 {
    public b b_3 = b.BeaconStatus_Disconnect;

    private final Context context;
    private final c_2 beacon;
    private e_2 listener;

    public d_2(Context context, c_2 beacon) {
        this.context = context;
        this.beacon = beacon;
    }

    public void a(e_2 listener) {
        this.listener = listener;
    }

    public void a() {
        b_3 = b.BeaconStatus_Connecting;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (b_3 == b.BeaconStatus_Connecting)
                    b_3 = f_2.a(context).contains(beacon) ? b.BeaconStatus_Connected : b.BeaconStatus_Disconnect;
            }
        });
    }

    public void b() {
        b_3 = b.BeaconStatus_Disconnect;
    }
}
