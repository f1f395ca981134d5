// Stand-in for the beacon manager of the Minew BeaconSET SDK (vendor jar, not served): only the members this app
// calls. It keeps the beacons in memory (addBeacon feeds it). startService() starts the manager and reports the
// Bluetooth state of the framework adapter; startScan() starts scanning and stopScan() stops it: while scanning, each
// change and a rescan report the beacons to the listener on the main looper; stopService() stops the manager.
package com.minew.beaconset;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MinewBeaconManager {
    private static MinewBeaconManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MinewBeacon> beacons = new ArrayList<>();
    private MinewBeaconManagerListener listener;
    private boolean scanning;

    private MinewBeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized MinewBeaconManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app)
            instance = new MinewBeaconManager(app);
        return instance;
    }

    public void setManagerListener(MinewBeaconManagerListener listener) {
        this.listener = listener;
    }

    public void startService() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        final BluetoothState state = adapter == null ? BluetoothState.BluetoothStateNotSupported
                : adapter.isEnabled() ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBluetoothStateChanged(state);
            }
        });
    }

    public void startScan() {
        scanning = true;
        report(new ArrayList<>(beacons), Collections.<MinewBeacon>emptyList());
    }

    public void stopScan() {
        scanning = false;
    }

    public void stopService() {
        scanning = false;
    }

    /** The beacon of that MAC address the manager holds, or null. */
    public synchronized MinewBeacon find(String mac) {
        for (MinewBeacon b : beacons) {
            if (b.getMacAddress().equalsIgnoreCase(mac))
                return b;
        }
        return null;
    }

    public synchronized void addBeacon(MinewBeacon beacon) {
        for (int i = 0; i < beacons.size(); i++) {
            if (beacons.get(i).getMacAddress().equalsIgnoreCase(beacon.getMacAddress())) {
                beacons.set(i, beacon);
                report(Collections.<MinewBeacon>emptyList(), Collections.<MinewBeacon>emptyList());
                return;
            }
        }
        beacons.add(beacon);
        report(Collections.singletonList(beacon), Collections.<MinewBeacon>emptyList());
    }

    private void report(final List<MinewBeacon> appeared, final List<MinewBeacon> disappeared) {
        if (!scanning)
            return;
        final List<MinewBeacon> inRange = new ArrayList<>(beacons);
        handler.post(new Runnable() {
            @Override
            public void run() {
                MinewBeaconManagerListener l = listener;
                if (l == null || !scanning)
                    return;
                if (!appeared.isEmpty())
                    l.onBeaconsAppeared(appeared);
                if (!disappeared.isEmpty())
                    l.onBeaconsDisappeared(disappeared);
                l.onBeaconsInRange(inRange);
            }
        });
    }
}
