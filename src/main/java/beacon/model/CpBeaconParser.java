/*
 * Parses a CP iBeacon scan record into final string fields. It takes the UUID, major and minor
 * from the iBeacon part through Adverts.iBeacon, then reads CP info service data of at least two
 * bytes. Any missing part, short data or kind other than 1 or 5 ends in IllegalArgumentException,
 * so an object exists only for a matching advert.
 */
package beacon.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.nio.charset.StandardCharsets;

// Reads a CP iBeacon advert (iBeacon part and CP info of kind 1 or 5, see Adverts); throws on any other packet.
public class CpBeaconParser {
    public final String address;
    public final int rssi;
    public final String uuid;
    public final String major;
    public final String minor;
    public final String firmware;
    public final String state;
    public final String battery;

    public CpBeaconParser(ScanResult result) {
        this(result.getDevice(), result.getRssi(), Adverts.record(result));
    }

    public CpBeaconParser(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String[] ibeacon = Adverts.iBeacon(scanRecord);
        byte[] info = Adverts.serviceData(scanRecord, Adverts.CP_INFO, 2);
        // info[0] is compared as a signed byte, which is fine here because both accepted values
        // are small positives.
        if (info[0] != 1 && info[0] != 5) {
            throw new IllegalArgumentException("not a CP iBeacon");
        }
        this.address = device.getAddress();
        this.rssi = rssi;
        this.uuid = ibeacon[0];
        this.major = ibeacon[1];
        this.minor = ibeacon[2];
        this.state = String.valueOf(info[0]);
        // Masking with 0xFF reads the byte unsigned, so 0xC8 gives "200" rather than "-56".
        this.battery = String.valueOf(info[1] & 0xFF);
        // Firmware is every byte after kind and battery; with exactly two bytes of CP info it is
        // an empty string.
        this.firmware = new String(info, 2, info.length - 2, StandardCharsets.US_ASCII);
    }

    public static String toHex(byte[] bytes) {
        return Adverts.toHex(bytes, 0, bytes.length);
    }
}
