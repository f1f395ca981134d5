/*
 * Event posted when a connection's state changes, holding the gatt, the status and the new state.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;

public class ConnectionStateChangeEvent {

    private final BluetoothGatt gatt;
    private final int status;
    private final int newState;

    public ConnectionStateChangeEvent(BluetoothGatt gatt, int status, int newState) {
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    @Override
    public String toString() {
        return "ConnectionStateChangeEvent{" +
                "mGatt=" + gatt +
                ", mStatus=" + status +
                ", mNewState=" + newState +
                '}';
    }
}
