/*
 * Holds one beacon sighting: identity (uuid, major, minor), radio readings (rssi, txPower),
 * Bluetooth address and name, and an optional data byte. It can be built from a raw BLE scan
 * record, from an AltBeacon Beacon or from a Parcel. Both scan-based constructors accept only two
 * fixed UUIDs and throw otherwise, so callers must catch the exception. Equality rests on getKey,
 * which joins uuid, major and minor. writeToParcel flattens the eight fields into a string array
 * that the Parcel constructor reads back by index, so the two must change together.
 */
package com.pelvinor.cloud.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvinor.cloud.utilities.DeviceUtils;

import com.google.gson.Gson;

import org.altbeacon.beacon.Beacon;

public class BeaconDevice implements Parcelable {
    private String uuid = "";
    private int major = -1;
    private int minor = -1;
    private String address = "";
    private String name = "";
    private int rssi = 0;
    private String txPower = "";
    /**
     * Set to -1 when the raw scan record is not 62 bytes, and to 100 when an AltBeacon beacon has
     * no usable first data field.
     */
    public int dataField = -1;

    @Override
    public boolean equals(Object other) {
        // Only the key is compared, so two readings of the same beacon with different rssi or
        // address are equal.
        if ((other instanceof BeaconDevice))
            return getKey().equals(((BeaconDevice) other).getKey());
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static String toHex(byte value) {
        // Masking maps the signed byte to 0..255, so byte -1 becomes "ff" rather than a
        // sign-extended string.
        int unsigned = value & 0xFF;
        String hex = Integer.toHexString(unsigned);
        // Pads to two characters, e.g. 10 gives "0a", so every byte adds exactly two hex digits.
        if (unsigned <= 15)
            hex = "0" + hex;
        return hex;
    }

    @Override
    public String toString() {
        // Gson writes the fields, including the public dataField, as JSON.
        return new Gson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is uuid, major, minor, address, name, rssi, txPower, dataField; the Parcel
        // constructor reads values[0..7] in this same order.
        dest.writeStringArray(new String[]{this.uuid,
                String.valueOf(this.major),
                String.valueOf(this.minor),
                this.address,
                this.name,
                String.valueOf(this.rssi),
                this.txPower,
                String.valueOf(this.dataField)});
    }

    public String getKey() {
        return DeviceUtils.joinKey(this.uuid, String.valueOf(this.major), String.valueOf(this.minor));
    }

    // Reads the iBeacon fields from a raw BLE scan record
    private static class ScanRecordParser {
        /**
         * Only a record of exactly 62 bytes is read at offset 57, as an unsigned 0..255 value; any
         * other length gives -1.
         */
        private static int parseDataField(byte[] scanRecord) {
            if (scanRecord.length == 62)
                return 0xFF & scanRecord[57];
            return -1;
        }

        private static int parseMajor(byte[] scanRecord) {
            // Big-endian unsigned 16-bit value from bytes 25 and 26, e.g. 0x01 and 0x02 give 256 +
            // 2 = 258.
            return ((0xFF & scanRecord[25]) << 8) + (0xFF & scanRecord[26]);
        }

        private static String parseTxPower(byte[] scanRecord) {
            // Byte 29 stays signed, so 0xC5 becomes "-59"; getDistance later parses this string
            // back to an int.
            return Byte.toString(scanRecord[29]);
        }

        private static int parseMinor(byte[] scanRecord) {
            // Same big-endian rule as major, using bytes 27 and 28.
            return ((0xFF & scanRecord[27]) << 8) + (0xFF & scanRecord[28]);
        }

        private static String parseUuid(byte[] scanRecord) {
            byte[] uuidBytes = new byte[16];
            int i = 0;
            while (i < 16) {
                // Copies record bytes 9 through 24.
                uuidBytes[i] = scanRecord[(i + 9)];
                i += 1;
            }
            // Output is lowercase hex in 8-4-4-4-12 groups; the constructors compare with
            // equalsIgnoreCase, so uppercase constants still match.
            return BeaconDevice.toHex(uuidBytes[0]) + BeaconDevice.toHex(uuidBytes[1]) + BeaconDevice.toHex(uuidBytes[2]) + BeaconDevice.toHex(uuidBytes[3]) + "-" + BeaconDevice.toHex(uuidBytes[4]) + BeaconDevice.toHex(uuidBytes[5]) + "-" + BeaconDevice.toHex(uuidBytes[6]) + BeaconDevice.toHex(uuidBytes[7]) + "-" + BeaconDevice.toHex(uuidBytes[8]) + BeaconDevice.toHex(uuidBytes[9]) + "-" + BeaconDevice.toHex(uuidBytes[10]) + BeaconDevice.toHex(uuidBytes[11]) + BeaconDevice.toHex(uuidBytes[12]) + BeaconDevice.toHex(uuidBytes[13]) + BeaconDevice.toHex(uuidBytes[14]) + BeaconDevice.toHex(uuidBytes[15]);
        }
    }

    public BeaconDevice(Parcel source) {
        // Length must be 8 to match the array writeToParcel writes.
        String[] values = new String[8];
        source.readStringArray(values);
        this.uuid = values[0];
        // Integer.valueOf throws NumberFormatException if an entry is not a numeric string.
        this.major = Integer.valueOf(values[1]);
        this.minor = Integer.valueOf(values[2]);
        this.address = values[3];
        this.name = values[4];
        this.rssi = Integer.valueOf(values[5]);
        this.txPower = values[6];
        this.dataField = Integer.valueOf(values[7]);
    }


    /**
     * Android uses CREATOR to rebuild instances from a Parcel, delegating to the Parcel
     * constructor.
     */
    public static final Creator<BeaconDevice> CREATOR = new Creator<BeaconDevice>() {
        @Override
        public BeaconDevice createFromParcel(Parcel source) {
            return new BeaconDevice(source);
        }

        @Override
        public BeaconDevice[] newArray(int size) {
            return new BeaconDevice[size];
        }
    };

    public double getDistance() {
        // Throws NumberFormatException when txPower is not an integer string.
        int txPowerInt = Integer.parseInt(this.txPower);
        double rssiNumeric = 1.0D * this.rssi;
        return calculateDistance(txPowerInt, rssiNumeric);
    }

    // Estimates the distance from the RSSI and the calibrated TX power
    private static double calculateDistance(int txPower, double rssi) {
        // An RSSI of 0 means no reading and yields -1.
        if (rssi == 0.0D)
            return -1.0D;
        // Example: rssi -70 and txPower -59 give a ratio of about 1.186, so the second formula
        // gives roughly 3.46; rssi -50 gives a ratio of about 0.847, so the first gives roughly
        // 0.19.
        double ratio = rssi * 1.0D / txPower;
        if (ratio < 1.0D)
            return Math.pow(ratio, 10.0D);
        return 0.89976D * Math.pow(ratio, 7.7095D) + 0.111D;
    }

    /**
     * Address and name come from the BluetoothDevice and the rest from the scan record, which must
     * be at least 30 bytes long or the parsers throw ArrayIndexOutOfBoundsException.
     */
    public BeaconDevice(byte[] scanRecord, BluetoothDevice device, int rssi) throws Exception {
        this.address = device.getAddress();
        this.name = device.getName();
        this.uuid = ScanRecordParser.parseUuid(scanRecord);
        this.major = ScanRecordParser.parseMajor(scanRecord);
        this.minor = ScanRecordParser.parseMinor(scanRecord);
        this.txPower = ScanRecordParser.parseTxPower(scanRecord);
        this.dataField = ScanRecordParser.parseDataField(scanRecord);
        this.rssi = rssi;
        // Only these two UUIDs are accepted; any other record throws before the remaining checks
        // run.
        if ((!this.uuid.equalsIgnoreCase("B9407F30-F5F8-466E-AFF9-25556B57FE6D")) && (!this.uuid.equalsIgnoreCase("43795068-794D-6564-6961-426561636F6E")))
            throw new Exception("Invalid CyPhyBeacon");
        // Also rejects an RSSI of exactly 0 or an empty TX power string.
        if ((this.rssi == 0) || (this.major == -1) || (this.minor == -1) || (this.txPower.length() <= 0))
            throw new Exception("Invalid CyPhyBeacon");
    }

    // altbeacon
    public BeaconDevice(Beacon beacon) throws Exception {
        // Unlike the scan-record constructor, this one checks the UUID before reading any other
        // field.
        this.uuid = beacon.getId1().toString();
        if ((!this.uuid.equalsIgnoreCase("B9407F30-F5F8-466E-AFF9-25556B57FE6D"))
                && (!uuid.equalsIgnoreCase("43795068-794D-6564-6961-426561636F6E")))
            throw new Exception("Invalid CyPhyBeacon");
        // Parses the Identifier's string form; parseInt throws if that form is not a decimal
        // number.
        this.major = Integer.parseInt(beacon.getId2().toString());
        this.minor = Integer.parseInt(beacon.getId3().toString());
        this.address = beacon.getBluetoothAddress();
        this.name = beacon.getBluetoothName();
        this.rssi = beacon.getRssi();
        this.txPower = String.valueOf(beacon.getTxPower());
        // Uses 100 when the beacon has no first data field or that field is null.
        this.dataField = (beacon.getDataFields().size() > 0 && (beacon.getDataFields().get(0) != null)) ? beacon.getDataFields().get(0).intValue() : 100;
    }
}
