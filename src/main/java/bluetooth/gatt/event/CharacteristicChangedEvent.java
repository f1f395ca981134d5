/*
 * Event posted when a characteristic on a connected device changes, holding that gatt and
 * characteristic.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicChangedEvent {
    /**
     * Both fields are final and set once in the constructor, and toString is their only reader.
     */
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;


    public CharacteristicChangedEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    @Override
    public String toString() {
        return "CharacteristicChangedEvent{" +
                "mGatt=" + gatt +
                ", mCharacteristic=" + characteristic +
                '}';
    }
}
