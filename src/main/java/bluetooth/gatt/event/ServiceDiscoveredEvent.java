/*
 * Event posted when service discovery finishes on a connection, holding the gatt and the discovery
 * status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;

public class ServiceDiscoveredEvent {

    private final BluetoothGatt gatt;
    private final int status;

    public ServiceDiscoveredEvent(BluetoothGatt gatt, int status) {
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints the status before the gatt, the reverse of the constructor's argument order.
        return "ServiceDiscoveredEvent{" +
                "mStatus=" + status +
                ", mGatt=" + gatt +
                '}';
    }
}
