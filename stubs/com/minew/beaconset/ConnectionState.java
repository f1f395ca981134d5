// Stand-in for the connection state enum of the Minew BeaconSET SDK (vendor jar, not served):
// only the members this app calls.
package com.minew.beaconset;

public enum ConnectionState {
    BeaconStatus_Connecting,
    BeaconStatus_Connected,
    BeaconStatus_Disconnect
}
