/*
 * Event posted when a reliable write completes, built from the gatt and the status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;

public class ReliableWriteEvent {

    public ReliableWriteEvent(BluetoothGatt mGatt, int mStatus) {

    }

}
