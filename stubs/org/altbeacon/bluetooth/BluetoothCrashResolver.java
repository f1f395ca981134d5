// Stand-in for AltBeacon's BluetoothCrashResolver (org.altbeacon.bluetooth): only the members this app calls. The
// resolver watches for the Android Bluetooth stack crash; on this host the stack does not crash, so start() and stop()
// do nothing.
package org.altbeacon.bluetooth;

import android.content.Context;

public class BluetoothCrashResolver {
    public BluetoothCrashResolver(Context context) {
    }

    public void start() {
    }

    public void stop() {
    }
}
