// Stand-in for com.minew.beaconset.f_2, the beacon manager of the Minew BeaconSET SDK (vendor jar, not served): only
// the members this app calls. It keeps the beacons in memory (addBeacon feeds it). d() starts the
// manager and reports the Bluetooth state of the framework adapter; c() starts scanning and e() stops it: while
// scanning, each change and a rescan report the beacons to the listener on the main looper; f() stops the manager.
package com.minew.beaconset;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class f_2 {
    private static f_2 instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<c_2> beacons = new ArrayList<>();
    private g_2 listener;
    private boolean scanning;

    private f_2(Context context) {
        this.context = context;
    }

    public static synchronized f_2 a(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app)
            instance = new f_2(app);
        return instance;
    }

    public void a(g_2 listener) {
        this.listener = listener;
    }

    public void d() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        final a state = adapter == null ? a.BluetoothStateNotSupported
                : adapter.isEnabled() ? a.BluetoothStatePowerOn : a.BluetoothStatePowerOff;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.a(state);
            }
        });
    }

    public void c() {
        scanning = true;
        report(new ArrayList<>(beacons), Collections.<c_2>emptyList());
    }

    public void e() {
        scanning = false;
    }

    public void f() {
        scanning = false;
    }

    /** The beacon of that MAC address the manager holds, or null. */
    public synchronized c_2 find(String mac) {
        for (c_2 b : beacons) {
            if (b.c().equalsIgnoreCase(mac))
                return b;
        }
        return null;
    }

    public synchronized void addBeacon(c_2 beacon) {
        for (int i = 0; i < beacons.size(); i++) {
            if (beacons.get(i).c().equalsIgnoreCase(beacon.c())) {
                beacons.set(i, beacon);
                report(Collections.<c_2>emptyList(), Collections.<c_2>emptyList());
                return;
            }
        }
        beacons.add(beacon);
        report(Collections.singletonList(beacon), Collections.<c_2>emptyList());
    }

    private void report(final List<c_2> appeared, final List<c_2> disappeared) {
        if (!scanning)
            return;
        final List<c_2> inRange = new ArrayList<>(beacons);
        handler.post(new Runnable() {
            @Override
            public void run() {
                g_2 l = listener;
                if (l == null || !scanning)
                    return;
                if (!appeared.isEmpty())
                    l.a(appeared);
                if (!disappeared.isEmpty())
                    l.b(disappeared);
                l.c(inRange);
            }
        });
    }
}
