/*
 * Event posted after a descriptor read completes; its constructor receives the gatt, descriptor
 * and status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorReadEvent {

    public DescriptorReadEvent(BluetoothGatt mGatt, BluetoothGattDescriptor mDescriptor, int mStatus) {

    }



}
