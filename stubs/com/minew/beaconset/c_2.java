// Stand-in for com.minew.beaconset.c_2, a beacon of the Minew BeaconSET SDK (vendor jar, not served): only the
// members this app calls. The getters keep the SDK's shortened names; the values are those BeaconListAdapter shows:
// f() UUID, d() major, e() minor, c() MAC address, b() battery percentage; and those the detail screen shows: a() device
// name, g() tx power (the app's OffsetTable key, 3..7), h() broadcast interval (100 ms steps). The password stays on the
// device (transient: not in the Gson form the app hands between screens).
package com.minew.beaconset;

public class c_2 {
    private String uuid;
    private String major;
    private String minor;
    private String mac;
    private int battery;
    private String name;
    private int txPower;
    private int interval;
    transient String password;

    public c_2(String mac, String uuid, String major, String minor, int battery, String name, int txPower, int interval,
            String password) {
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
    void a(String uuid, String major, String minor, int txPower, int interval, String name, String password) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.interval = interval;
        this.name = name;
        this.password = password;
    }

    public String a() {
        return name;
    }

    public int b() {
        return battery;
    }

    public String c() {
        return mac;
    }

    public String d() {
        return major;
    }

    public String e() {
        return minor;
    }

    public String f() {
        return uuid;
    }

    public int g() {
        return txPower;
    }

    public int h() {
        return interval;
    }
}
