// Stand-in for org.altbeacon.beacon.startup.BootstrapNotifier (AltBeacon library, not usable from Maven): only the members this app calls.
package org.altbeacon.beacon.startup;

import android.content.Context;

import org.altbeacon.beacon.Region;

public interface BootstrapNotifier {
    Context getApplicationContext();

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
