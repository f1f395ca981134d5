/*
 * Event posted after a descriptor read completes; its constructor receives the gatt, descriptor
 * and status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorReadEvent {

    private final BluetoothGatt gatt;
    private final BluetoothGattDescriptor descriptor;
    private final int status;

    public DescriptorReadEvent(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.gatt = gatt;
        this.descriptor = descriptor;
        this.status = status;
    }

    @Override
    public String toString() {
        return "DescriptorReadEvent{" +
                "mGatt=" + gatt +
                ", mDescriptor=" + descriptor +
                ", mStatus=" + status +
                '}';
    }
}
