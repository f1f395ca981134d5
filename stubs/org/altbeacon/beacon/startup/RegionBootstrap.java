// Stand-in for org.altbeacon.beacon.startup.RegionBootstrap (AltBeacon library, not usable from Maven): only the members this app calls.
// Monitors one region through the BeaconManager of the notifier's application: the notifier hears when beacons of
// the region appear (didEnterRegion) and when none has been seen for ten seconds (didExitRegion), until disable().
package org.altbeacon.beacon.startup;

import android.content.Context;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

public class RegionBootstrap {
    private final BootstrapNotifier notifier;
    private final Region region;
    private BeaconManager beaconManager;

    public RegionBootstrap(BootstrapNotifier notifier, Region region) {
        this.notifier = notifier;
        this.region = region;
        Context context = notifier.getApplicationContext();
        if (context != null) {
            beaconManager = BeaconManager.getInstanceForApplication(context);
            beaconManager.startMonitoring(notifier, region);
        }
    }

    public void disable() {
        if (beaconManager != null)
            beaconManager.stopMonitoring(notifier, region);
        beaconManager = null;
    }
}
