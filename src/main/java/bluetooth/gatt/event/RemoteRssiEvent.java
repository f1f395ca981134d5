/*
 * Event posted when a remote RSSI reading arrives, built from gatt, RSSI and status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;

public class RemoteRssiEvent {

    private final BluetoothGatt gatt;
    private final int rssi;
    private final int status;

    public RemoteRssiEvent(BluetoothGatt gatt, int rssi, int status) {
        this.gatt = gatt;
        this.rssi = rssi;
        this.status = status;
    }

    @Override
    public String toString() {
        return "RemoteRssiEvent{" +
                "mGatt=" + gatt +
                ", mRssi=" + rssi +
                ", mStatus=" + status +
                '}';
    }
}
