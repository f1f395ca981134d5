// Stand-in for com.minew.beaconset.b, the connection state enum of the Minew BeaconSET SDK (vendor jar, not served):
// only the members this app calls.
package com.minew.beaconset;

public enum b {
    BeaconStatus_Connecting,
    BeaconStatus_Connected,
    BeaconStatus_Disconnect
}
