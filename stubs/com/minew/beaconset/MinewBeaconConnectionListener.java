// Stand-in for the connection listener of the Minew BeaconSET SDK (vendor jar, not served): only the members this app
// calls. onSettingsWritten: a write ended (true: the beacon took the values).
package com.minew.beaconset;

public interface MinewBeaconConnectionListener {
    void onConnectionStateChanged(MinewBeaconConnection connection, ConnectionState state);

    void onSettingsWritten(MinewBeaconConnection connection, boolean written);
}
