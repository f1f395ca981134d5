// Stand-in for a beacon of the Minew BeaconSET SDK (vendor jar, not served): only the members this app calls. The
// getters give the values BeaconListAdapter shows: UUID, major, minor, MAC address, battery percentage; and those the
// detail screen shows: device name, tx power (the app's OffsetTable key, 3..7), broadcast interval (100 ms steps). The
// password stays on the device (transient: not in the Gson form the app hands between screens).
package com.minew.beaconset;

public class MinewBeacon {
    private String uuid;
    private String major;
    private String minor;
    private String mac;
    private int battery;
    private String name;
    private int txPower;
    private int interval;
    transient String password;

    public MinewBeacon(String mac, String uuid, String major, String minor, int battery, String name, int txPower,
            int interval, String password) {
        this.mac = mac;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.battery = battery;
        this.name = name;
        this.txPower = txPower;
        this.interval = interval;
        this.password = password;
    }

    /** Takes the written values, as the device does after a write with the right password. */
    void setValues(String uuid, String major, String minor, int txPower, int interval, String name, String password) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.interval = interval;
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public int getBattery() {
        return battery;
    }

    public String getMacAddress() {
        return mac;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getBroadcastInterval() {
        return interval;
    }
}
