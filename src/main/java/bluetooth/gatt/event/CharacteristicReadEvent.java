/*
 * Event posted after a characteristic read completes; its constructor receives the gatt,
 * characteristic and status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicReadEvent {

    public CharacteristicReadEvent(BluetoothGatt mGatt, BluetoothGattCharacteristic mCharacteristic, int mStatus) {

    }

}
