package beacon.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

// Reads the LB advert of a CPLB (LB info, see Adverts); throws on any other packet.
public class LbBeaconParser {
    public final String address;
    public final int rssi;
    public final String hwid;  // hex
    public final String battery;

    public LbBeaconParser(ScanResult result) {
        this(result.getDevice(), result.getRssi(), Adverts.record(result));
    }

    public LbBeaconParser(BluetoothDevice device, int rssi, byte[] scanRecord) {
        byte[] info = Adverts.serviceData(scanRecord, Adverts.LB_INFO, 6);
        this.address = device.getAddress();
        this.rssi = rssi;
        this.hwid = Adverts.toHex(info, 0, 5);
        this.battery = String.valueOf(info[5] & 0xFF);
    }

    public static String toHex(byte[] bytes) {
        return Adverts.toHex(bytes, 0, bytes.length);
    }
}
