// Stand-in for org.altbeacon.beacon.BeaconConsumer (AltBeacon library, not usable from Maven): only the members this app calls.
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int flags);
}
