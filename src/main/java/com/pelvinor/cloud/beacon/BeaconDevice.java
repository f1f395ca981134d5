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
    public int dataField = -1;

    @Override
    public boolean equals(Object paramObject) {
        if ((paramObject instanceof BeaconDevice))
            return getKey().equals(((BeaconDevice) paramObject).getKey());
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static String toHex(byte paramByte) {
        int i = paramByte & 0xFF;
        String str = Integer.toHexString(i);
        if (i <= 15)
            str = "0" + str;
        return str;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel paramParcel, int paramInt) {
        paramParcel.writeStringArray(new String[]{this.uuid,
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
    private static class BeaconParser2 {
        private static int parseDataField(byte[] paramArrayOfByte) {
            if (paramArrayOfByte.length == 62)
                return 0xFF & paramArrayOfByte[57];
            return -1;
        }

        private static int parseMajor(byte[] paramArrayOfByte) {
            return ((0xFF & paramArrayOfByte[25]) << 8) + (0xFF & paramArrayOfByte[26]);
        }

        private static String parseTxPower(byte[] paramArrayOfByte) {
            return Byte.toString(paramArrayOfByte[29]);
        }

        private static int parseMinor(byte[] paramArrayOfByte) {
            return ((0xFF & paramArrayOfByte[27]) << 8) + (0xFF & paramArrayOfByte[28]);
        }

        private static String parseUuid(byte[] paramArrayOfByte) {
            byte[] arrayOfByte = new byte[16];
            int i = 0;
            while (i < 16) {
                arrayOfByte[(byte) i] = paramArrayOfByte[(i + 9)];
                i += 1;
            }
            return BeaconDevice.toHex(arrayOfByte[0]) + BeaconDevice.toHex(arrayOfByte[1]) + BeaconDevice.toHex(arrayOfByte[2]) + BeaconDevice.toHex(arrayOfByte[3]) + "-" + BeaconDevice.toHex(arrayOfByte[4]) + BeaconDevice.toHex(arrayOfByte[5]) + "-" + BeaconDevice.toHex(arrayOfByte[6]) + BeaconDevice.toHex(arrayOfByte[7]) + "-" + BeaconDevice.toHex(arrayOfByte[8]) + BeaconDevice.toHex(arrayOfByte[9]) + "-" + BeaconDevice.toHex(arrayOfByte[10]) + BeaconDevice.toHex(arrayOfByte[11]) + BeaconDevice.toHex(arrayOfByte[12]) + BeaconDevice.toHex(arrayOfByte[13]) + BeaconDevice.toHex(arrayOfByte[14]) + BeaconDevice.toHex(arrayOfByte[15]);
        }
    }

    public BeaconDevice(Parcel paramParcel) {
        String[] arrayOfString = new String[8];
        paramParcel.readStringArray(arrayOfString);
        this.uuid = arrayOfString[0];
        this.major = Integer.valueOf(arrayOfString[1]);
        this.minor = Integer.valueOf(arrayOfString[2]);
        this.address = arrayOfString[3];
        this.name = arrayOfString[4];
        this.rssi = Integer.valueOf(arrayOfString[5]);
        this.txPower = arrayOfString[6];
        this.dataField = Integer.valueOf(arrayOfString[7]);
    }


    public static final Creator<BeaconDevice> CREATOR = new Creator<BeaconDevice>() {
        @Override
        public BeaconDevice createFromParcel(Parcel paramAnonymousParcel) {
            return new BeaconDevice(paramAnonymousParcel);
        }

        @Override
        public BeaconDevice[] newArray(int paramAnonymousInt) {
            return new BeaconDevice[paramAnonymousInt];
        }
    };

    public double getDistance() {
        int txPowerInt = Integer.parseInt(this.txPower);
        double rssiNumeric = 1.0D * this.rssi;
        return calculateDistance(txPowerInt, rssiNumeric);
    }

    // Estimates the distance from the RSSI and the calibrated TX power
    private static double calculateDistance(int txPower, double rssi) {
        if (rssi == 0.0D)
            return -1.0D;
        double ratio = rssi * 1.0D / txPower;
        if (ratio < 1.0D)
            return Math.pow(ratio, 10.0D);
        double accuracy = 0.89976D * Math.pow(ratio, 7.7095D) + 0.111D;
        return accuracy;
    }

    public BeaconDevice(byte[] paramArrayOfByte, BluetoothDevice paramBluetoothDevice, int paramInt) throws Exception {
        this.address = paramBluetoothDevice.getAddress();
        this.name = paramBluetoothDevice.getName();
        this.uuid = BeaconParser2.parseUuid(paramArrayOfByte);
        this.major = BeaconParser2.parseMajor(paramArrayOfByte);
        this.minor = BeaconParser2.parseMinor(paramArrayOfByte);
        this.txPower = BeaconParser2.parseTxPower(paramArrayOfByte);
        this.dataField = BeaconParser2.parseDataField(paramArrayOfByte);
        this.rssi = paramInt;
        if ((!this.uuid.equalsIgnoreCase("B9407F30-F5F8-466E-AFF9-25556B57FE6D")) && (!this.uuid.equalsIgnoreCase("43795068-794D-6564-6961-426561636F6E")))
            throw new Exception("Invalid CyPhyBeacon");
        if ((this.rssi == 0) || (this.major == -1) || (this.minor == -1) || (this.txPower.length() <= 0))
            throw new Exception("Invalid CyPhyBeacon");
    }

    // altbeacon
    public BeaconDevice(Beacon beacon) throws Exception {
        this.uuid = beacon.getId1().toString();
        if ((!this.uuid.equalsIgnoreCase("B9407F30-F5F8-466E-AFF9-25556B57FE6D"))
                && (!uuid.equalsIgnoreCase("43795068-794D-6564-6961-426561636F6E")))
            throw new Exception("Invalid CyPhyBeacon");
        this.major = Integer.parseInt(beacon.getId2().toString());
        this.minor = Integer.parseInt(beacon.getId3().toString());
        this.address = beacon.getBluetoothAddress();
        this.name = beacon.getBluetoothName();
        this.rssi = beacon.getRssi();
        this.txPower = String.valueOf(beacon.getTxPower());
        this.dataField = (beacon.getDataFields().size() > 0 && (beacon.getDataFields().get(0) != null)) ? (int) ((Long)(beacon.getDataFields().get(0))).intValue() : 100;
    }
}
