/*
 * Event posted after a descriptor write completes; its constructor receives the gatt, descriptor
 * and status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorWriteEvent {

    public DescriptorWriteEvent(BluetoothGatt mGatt, BluetoothGattDescriptor mDescriptor, int mStatus) {

    }


}
