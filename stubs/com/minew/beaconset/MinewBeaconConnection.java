// Stand-in for a connection to one beacon of the Minew BeaconSET SDK (vendor jar, not served): only the members this
// app calls. connect(): on the main looper the state becomes connected when the MinewBeaconManager holds a beacon of
// that MAC (else disconnected) and the listener hears it. writeSettings(password, ...) writes the values to the held
// beacon when connected and the password is the beacon's; the listener hears whether it took them.
package com.minew.beaconset;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MinewBeaconConnection {
    public ConnectionState state = ConnectionState.BeaconStatus_Disconnect;

    private final Context context;
    private final MinewBeacon beacon;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MinewBeaconConnectionListener listener;

    public MinewBeaconConnection(Context context, MinewBeacon beacon) {
        this.context = context;
        this.beacon = beacon;
    }

    public void setConnectionListener(MinewBeaconConnectionListener listener) {
        this.listener = listener;
    }

    public void connect() {
        state = ConnectionState.BeaconStatus_Connecting;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != ConnectionState.BeaconStatus_Connecting)
                    return;
                state = MinewBeaconManager.getInstance(context).find(beacon.getMacAddress()) != null
                        ? ConnectionState.BeaconStatus_Connected : ConnectionState.BeaconStatus_Disconnect;
                if (listener != null)
                    listener.onConnectionStateChanged(MinewBeaconConnection.this, state);
            }
        });
    }

    public void disconnect() {
        state = ConnectionState.BeaconStatus_Disconnect;
    }

    public void writeSettings(String password, String uuid, String major, String minor, int txPower, int interval,
            String name, String newPassword) {
        MinewBeacon device = MinewBeaconManager.getInstance(context).find(beacon.getMacAddress());
        final boolean written = state == ConnectionState.BeaconStatus_Connected && device != null
                && device.password.equals(password);
        if (written)
            device.setValues(uuid, major, minor, txPower, interval, name, newPassword);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onSettingsWritten(MinewBeaconConnection.this, written);
            }
        });
    }
}
