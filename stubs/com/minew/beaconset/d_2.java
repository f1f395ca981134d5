// Stand-in for com.minew.beaconset.d_2, a connection to one beacon of the Minew BeaconSET SDK (vendor jar, not
// served): only the members this app calls. a() connects: on the main looper the state becomes connected when the
// manager f_2 holds a beacon of that MAC (else disconnected) and the listener hears it; b() disconnects; b_3 is the
// state; a(e_2) sets the listener. a(password, ...) writes the values to the held beacon when connected and the
// password is the beacon's; the listener hears whether it took them.
package com.minew.beaconset;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class d_2 {
    public b b_3 = b.BeaconStatus_Disconnect;

    private final Context context;
    private final c_2 beacon;
    private final Handler handler = new Handler(Looper.getMainLooper());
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
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (b_3 != b.BeaconStatus_Connecting)
                    return;
                b_3 = f_2.a(context).find(beacon.c()) != null ? b.BeaconStatus_Connected : b.BeaconStatus_Disconnect;
                if (listener != null)
                    listener.a(d_2.this, b_3);
            }
        });
    }

    public void b() {
        b_3 = b.BeaconStatus_Disconnect;
    }

    public void a(String password, String uuid, String major, String minor, int txPower, int interval, String name,
            String newPassword) {
        c_2 device = f_2.a(context).find(beacon.c());
        final boolean written = b_3 == b.BeaconStatus_Connected && device != null && device.password.equals(password);
        if (written)
            device.a(uuid, major, minor, txPower, interval, name, newPassword);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.a(d_2.this, written);
            }
        });
    }
}
