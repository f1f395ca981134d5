/*
 * Parses a LuxBeacon scan record into final string fields: UUID, major and minor from the iBeacon
 * part, then cap and battery from Lux info service data. A missing iBeacon part or Lux info
 * shorter than two bytes throws IllegalArgumentException.
 */
package beacon.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

// Reads a LuxBeacon advert (iBeacon part and Lux info, see Adverts); throws on any other packet.
public class LuxBeaconParser {
    public final String address;
    public final int rssi;
    public final String uuid;
    public final String major;
    public final String minor;
    public final String cap;
    public final String battery;

    public LuxBeaconParser(ScanResult result) {
        this(result.getDevice(), result.getRssi(), Adverts.record(result));
    }

    public LuxBeaconParser(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String[] ibeacon = Adverts.iBeacon(scanRecord);
        byte[] info = Adverts.serviceData(scanRecord, Adverts.LUX_INFO, 2);
        this.address = device.getAddress();
        this.rssi = rssi;
        this.uuid = ibeacon[0];
        this.major = ibeacon[1];
        this.minor = ibeacon[2];
        // Both bytes are masked to read unsigned, so 0xFF gives "255" rather than "-1"; any bytes
        // after the second are ignored.
        this.cap = String.valueOf(info[0] & 0xFF);
        this.battery = String.valueOf(info[1] & 0xFF);
    }
}
