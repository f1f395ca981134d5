/*
 * Event posted when a remote RSSI reading arrives, built from gatt, RSSI and status.
 */
package bluetooth.gatt.event;

import android.bluetooth.BluetoothGatt;

public class RemoteRssiEvent {

    public RemoteRssiEvent(BluetoothGatt mGatt, int mRssi, int mStatus) {

    }
}
