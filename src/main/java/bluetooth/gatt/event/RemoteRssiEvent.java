/*
 * Event posted when a remote RSSI reading arrives, built from gatt, RSSI and status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;

public class RemoteRssiEvent {

    private final BluetoothGatt gatt;
    private final int rssi;
    private final int status;

    public RemoteRssiEvent(BluetoothGatt mGatt, int mRssi, int mStatus) {
        this.gatt = mGatt;
        this.rssi = mRssi;
        this.status = mStatus;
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
