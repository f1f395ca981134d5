// Stand-in for org.altbeacon.beacon.Beacon (AltBeacon library, not usable from Maven): only the members this app calls.
package org.altbeacon.beacon;

import java.util.List;

public class Beacon {
    private final List<Identifier> identifiers;
    private final List<Long> dataFields;
    private final int txPower;
    private final int rssi;
    private final String bluetoothAddress;
    private final String bluetoothName;

    Beacon(List<Identifier> identifiers, List<Long> dataFields, int txPower, int rssi, String bluetoothAddress, String bluetoothName) {
        this.identifiers = identifiers;
        this.dataFields = dataFields;
        this.txPower = txPower;
        this.rssi = rssi;
        this.bluetoothAddress = bluetoothAddress;
        this.bluetoothName = bluetoothName;
    }

    /**
     * An index past the identifier list gives null in this stub, unlike AltBeacon, where
     * getIdentifier throws IndexOutOfBoundsException.
     */
    public Identifier getIdentifier(int i) {
        return i < identifiers.size() ? identifiers.get(i) : null;
    }

    public Identifier getId1() {
        return getIdentifier(0);
    }

    public Identifier getId2() {
        return getIdentifier(1);
    }

    public Identifier getId3() {
        return getIdentifier(2);
    }

    public List<Long> getDataFields() {
        return dataFields;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }
}
