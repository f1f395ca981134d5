// Stand-in for org.altbeacon.beacon.BeaconManager (AltBeacon library, not usable from Maven): only the members this app calls.
// Fed by the framework's BluetoothLeScanner: while a region is ranged or monitored it scans, reads each scan record
// with the registered BeaconParsers, and at the end of every cycle (scan period plus between-scan period, on the main
// looper) hands the beacons seen in each ranged region to the RangeNotifier and tells monitoring notifiers when a
// region is entered or has been empty for ten seconds.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.altbeacon.beacon.startup.BootstrapNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    private static final long SCAN_PERIOD = 1100;
    private static final long REGION_EXIT_PERIOD = 10000;
    private static BeaconManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BeaconParser> parsers = new CopyOnWriteArrayList<>();
    private final List<BeaconConsumer> consumers = new ArrayList<>();
    private final List<Region> rangedRegions = new ArrayList<>();
    private final Map<Region, BootstrapNotifier> monitors = new LinkedHashMap<>();
    private final Map<Region, Long> lastSeenInRegion = new LinkedHashMap<>();
    private final Map<String, Beacon> seen = new LinkedHashMap<>();
    private RangeNotifier rangeNotifier;
    private long betweenScanPeriod;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onScan(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results)
                onScan(r);
        }
    };

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            endCycle();
            if (scanner != null)
                handler.postDelayed(this, SCAN_PERIOD + betweenScanPeriod);
        }
    };

    private BeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context replaces the shared instance in this stub, unlike
        // AltBeacon, which keeps the first instance it made.
        if (instance == null || instance.context != app)
            instance = new BeaconManager(app);
        return instance;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm != null ? bm.getAdapter() : null;
    }

    public boolean checkAvailability() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    /**
     * The flag is ignored in this stub, so scanning keeps the foreground pace, unlike AltBeacon,
     * where background mode switches to the background scan periods.
     */
    public void setBackgroundMode(boolean backgroundMode) {
    }

    public void setForegroundBetweenScanPeriod(long millis) {
        betweenScanPeriod = millis;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void bind(final BeaconConsumer consumer) {
        if (consumers.contains(consumer))
            return;
        consumers.add(consumer);
        // No service is bound in this stub and the consumer's bindService and unbindService are
        // never called, unlike AltBeacon, which binds through the consumer and calls
        // onBeaconServiceConnect once the service connects.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (consumers.contains(consumer))
                    consumer.onBeaconServiceConnect();
            }
        });
    }

    public void unbind(BeaconConsumer consumer) {
        if (consumers.remove(consumer) && consumers.isEmpty()) {
            rangedRegions.clear();
            updateScanning();
        }
    }

    /**
     * This never throws RemoteException in this stub, unlike AltBeacon, which throws it when
     * ranging starts before the service is bound.
     */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        if (!rangedRegions.contains(region))
            rangedRegions.add(region);
        updateScanning();
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        updateScanning();
    }

    public void startMonitoring(BootstrapNotifier notifier, Region region) {
        monitors.put(region, notifier);
        updateScanning();
    }

    public void stopMonitoring(BootstrapNotifier notifier, Region region) {
        monitors.remove(region);
        lastSeenInRegion.remove(region);
        updateScanning();
    }

    private void updateScanning() {
        boolean wanted = !rangedRegions.isEmpty() || !monitors.isEmpty();
        if (wanted && scanner == null) {
            BluetoothAdapter adapter = adapter();
            BluetoothLeScanner s = adapter != null ? adapter.getBluetoothLeScanner() : null;
            if (s == null)
                return;
            try {
                s.startScan(scanCallback);
            } catch (RuntimeException e) {
                return;
            }
            scanner = s;
            handler.postDelayed(cycle, SCAN_PERIOD);
        } else if (!wanted && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                // adapter already off
            }
            scanner = null;
            handler.removeCallbacks(cycle);
            seen.clear();
        }
    }

    private void onScan(ScanResult result) {
        if (result.getScanRecord() == null)
            return;
        String address = result.getDevice().getAddress();
        String name = null;
        try {
            name = result.getDevice().getName();
        } catch (SecurityException e) {
            // no BLUETOOTH_CONNECT: the name stays unknown
        }
        for (BeaconParser parser : parsers) {
            Beacon beacon = parser.fromScanData(result.getScanRecord().getBytes(), result.getRssi(), address, name);
            if (beacon != null) {
                synchronized (seen) {
                    seen.put(beacon.getId1() + "_" + beacon.getId2() + "_" + beacon.getId3(), beacon);
                }
                return;
            }
        }
    }

    private void endCycle() {
        List<Beacon> beacons;
        synchronized (seen) {
            beacons = new ArrayList<>(seen.values());
            seen.clear();
        }
        long now = android.os.SystemClock.elapsedRealtime();
        for (Region region : new ArrayList<>(rangedRegions)) {
            Collection<Beacon> inRegion = inRegion(beacons, region);
            if (rangeNotifier != null)
                rangeNotifier.didRangeBeaconsInRegion(inRegion, region);
        }
        for (Map.Entry<Region, BootstrapNotifier> e : new ArrayList<>(monitors.entrySet())) {
            Region region = e.getKey();
            boolean inside = lastSeenInRegion.containsKey(region);
            if (!inRegion(beacons, region).isEmpty()) {
                lastSeenInRegion.put(region, now);
                if (!inside) {
                    e.getValue().didDetermineStateForRegion(1, region);
                    e.getValue().didEnterRegion(region);
                }
            } else if (inside && now - lastSeenInRegion.get(region) >= REGION_EXIT_PERIOD) {
                lastSeenInRegion.remove(region);
                e.getValue().didDetermineStateForRegion(0, region);
                e.getValue().didExitRegion(region);
            }
        }
    }

    private static Collection<Beacon> inRegion(List<Beacon> beacons, Region region) {
        List<Beacon> out = new ArrayList<>();
        for (Beacon b : beacons) {
            if (region.matchesBeacon(b))
                out.add(b);
        }
        return out;
    }
}
