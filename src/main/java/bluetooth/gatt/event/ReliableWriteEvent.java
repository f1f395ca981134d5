/*
 * Event posted when a reliable write completes, built from the gatt and the status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;

public class ReliableWriteEvent {

    private final BluetoothGatt gatt;
    private final int status;

    public ReliableWriteEvent(BluetoothGatt gatt, int status) {
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public String toString() {
        return "ReliableWriteEvent{" +
                "mGatt=" + gatt +
                ", mStatus=" + status +
                '}';
    }
}
