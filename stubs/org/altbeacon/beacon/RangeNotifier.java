// Stand-in for org.altbeacon.beacon.RangeNotifier (AltBeacon library, not usable from Maven): only the members this app calls.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
