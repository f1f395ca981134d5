/*
 * Parses a CP Eddystone-UID scan record into final string fields. It first needs at least 18 bytes
 * of 0xFEAA service data whose frame byte is 0x00, then CP info of at least two bytes. Either part
 * missing or too short throws IllegalArgumentException. Unlike CpBeaconParser, it does not check
 * the CP info kind and only records it.
 */
package beacon.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.nio.charset.StandardCharsets;

// Reads a CP Eddystone-UID advert (Eddystone-UID frame and CP info, see Adverts); throws on any other packet.
public class EddystoneUidParser {
    public final String address;
    public final int rssi;
    public final String namespace;
    public final String instance;
    public final String firmware;
    public final String kind;  // CP info kind, 2 for a configurable beacon
    public final String battery;

    public EddystoneUidParser(ScanResult result) {
        this(result.getDevice(), result.getRssi(), Adverts.record(result));
    }

    public EddystoneUidParser(BluetoothDevice device, int rssi, byte[] scanRecord) {
        byte[] frame = Adverts.serviceData(scanRecord, Adverts.EDDYSTONE, 18);
        // Frame byte 0x00 is the UID frame; other Eddystone frames under the same service are
        // rejected here.
        if (frame[0] != 0x00) {
            throw new IllegalArgumentException("not an Eddystone-UID frame");
        }
        byte[] info = Adverts.serviceData(scanRecord, Adverts.CP_INFO, 2);
        this.address = device.getAddress();
        this.rssi = rssi;
        // Bytes 2 to 11 give the namespace as 20 lowercase hex digits; byte 1, the tx power, is
        // skipped.
        this.namespace = Adverts.toHex(frame, 2, 10);
        // Bytes 12 to 17 give the instance as 12 hex digits, which is why 18 bytes are required.
        this.instance = Adverts.toHex(frame, 12, 6);
        // The kind is masked and kept as a string without being checked; callers compare it
        // themselves.
        this.kind = String.valueOf(info[0] & 0xFF);
        this.battery = String.valueOf(info[1] & 0xFF);
        this.firmware = new String(info, 2, info.length - 2, StandardCharsets.US_ASCII);
    }

    public static String toHex(byte[] bytes) {
        return Adverts.toHex(bytes, 0, bytes.length);
    }
}
