// Stand-in for the manager listener of the Minew BeaconSET SDK (vendor jar, not served): only the members this app
// calls. onBeaconsInRange: all beacons in range.
package com.minew.beaconset;

import java.util.List;

public interface MinewBeaconManagerListener {
    void onBeaconsAppeared(List<MinewBeacon> beacons);

    void onBeaconsDisappeared(List<MinewBeacon> beacons);

    void onBeaconsInRange(List<MinewBeacon> beacons);

    void onBluetoothStateChanged(BluetoothState state);
}
