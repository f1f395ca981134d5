package beacon.model;

// Settings to write to a CP Eddystone-UID beacon (table CPEDDYSTONE_UIDCONFIG).
public class BeaconRecord {
    public Long id;
    public String mac;
    public String timestamp;  // current namespace id
    public String uuid;       // current instance id
    public String major;      // the device's password, used to authenticate
    public String minor;      // new namespace id
    public String power;      // new instance id
    public String name;       // new tx power, dBm
    public String rssi;       // new broadcast interval, ms
    public String label;      // new password

    public BeaconRecord() {
    }

    public BeaconRecord(Long id, String mac, String timestamp, String uuid, String major, String minor, String power,
                        String name, String rssi, String label) {
        this.id = id;
        this.mac = mac;
        this.timestamp = timestamp;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.power = power;
        this.name = name;
        this.rssi = rssi;
        this.label = label;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getMacAddr() { return mac; }
    public String getOldNamespaceId() { return timestamp; }
    public String getOldInstanceId() { return uuid; }
    public String getOldPw() { return major; }
    public String getNewNamespaceId() { return minor; }
    public String getNewInstanceId() { return power; }
    public String getNewTxPower() { return name; }
    public String getNewIx() { return rssi; }
    public String getNewPw() { return label; }
}
