/*
 * Event posted after a characteristic read completes; its constructor receives the gatt,
 * characteristic and status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicReadEvent {

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final int status;

    public CharacteristicReadEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.status = status;
    }

    @Override
    public String toString() {
        return "CharacteristicReadEvent{" +
                "mGatt=" + gatt +
                ", mCharacteristic=" + characteristic +
                ", mStatus=" + status +
                '}';
    }
}
