// Stand-in for com.minew.beaconset.g_2, the manager listener of the Minew BeaconSET SDK (vendor jar, not served):
// only the members this app calls. a(List): beacons that appeared; b(List): beacons that disappeared;
// c(List): all beacons in range; a(a): Bluetooth state.
package com.minew.beaconset;

import java.util.List;

public interface g_2 {
    void a(List<c_2> beacons);

    void b(List<c_2> beacons);

    void c(List<c_2> beacons);

    void a(a state);
}
