// Stand-in for com.minew.beaconset.c_2, a beacon of the Minew BeaconSET SDK (vendor jar, not served): only the
// members this app calls. The getters keep the SDK's shortened names; the values are those BeaconListAdapter shows:
// f() UUID, d() major, e() minor, c() MAC address, b() battery percentage.
package com.minew.beaconset;

public class c_2 {
    private String uuid;
    private String major;
    private String minor;
    private String mac;
    private int battery;

    public c_2(String mac, String uuid, String major, String minor, int battery) {
        this.mac = mac;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.battery = battery;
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
}
