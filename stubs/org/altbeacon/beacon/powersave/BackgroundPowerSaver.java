// Stand-in for org.altbeacon.beacon.powersave.BackgroundPowerSaver (AltBeacon library, not usable from Maven): only the
// members this app calls. Scanning here runs at one pace, so there is nothing to slow down in the background.
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {
    public BackgroundPowerSaver(Context context) {
    }
}
