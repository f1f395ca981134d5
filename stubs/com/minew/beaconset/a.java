// Stand-in for com.minew.beaconset.a, the Bluetooth state enum of the Minew BeaconSET SDK (vendor jar, not served):
// only the members this app calls.
package com.minew.beaconset;

public enum a {
    BluetoothStateNotSupported,
    BluetoothStatePowerOff,
    BluetoothStatePowerOn
}
