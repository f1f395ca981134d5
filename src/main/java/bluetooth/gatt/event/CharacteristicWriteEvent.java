/*
 * Event posted after a characteristic write completes, holding the gatt, the characteristic and
 * the status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * An immutable record of one finished characteristic write, built once and only turned into text
 * here.
 */
public class CharacteristicWriteEvent {

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final int status;

    public CharacteristicWriteEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.status = status;
    }

    /**
     * Prints each field under an m-prefixed label; the gatt and characteristic show through their
     * own toString, and status is the raw integer.
     */
    @Override
    public String toString() {
        return "CharacteristicWriteEvent{" +
                "mGatt=" + gatt +
                ", mCharacteristic=" + characteristic +
                ", mStatus=" + status +
                '}';
    }
}
