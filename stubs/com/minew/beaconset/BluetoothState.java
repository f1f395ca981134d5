// Stand-in for the Bluetooth state enum of the Minew BeaconSET SDK (vendor jar, not served):
// only the members this app calls.
package com.minew.beaconset;

public enum BluetoothState {
    BluetoothStateNotSupported,
    BluetoothStatePowerOff,
    BluetoothStatePowerOn
}
