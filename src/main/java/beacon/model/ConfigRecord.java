package beacon.model;

// Settings to write to a CPLB beacon (table CPLBCONFIG).
public class ConfigRecord {
    public Long id;
    public String mac;
    public String userId;     // current HWID
    public String projectId;  // current lot key
    public String name;       // the device's password, used to authenticate
    public String uuid;       // new HWID
    public String label;      // new lot key
    public String major;      // new tx power, dBm
    public String minor;      // new password

    public ConfigRecord() {
    }

    public ConfigRecord(Long id, String mac, String userId, String projectId, String name, String uuid, String label,
                        String major, String minor) {
        this.id = id;
        this.mac = mac;
        this.userId = userId;
        this.projectId = projectId;
        this.name = name;
        this.uuid = uuid;
        this.label = label;
        this.major = major;
        this.minor = minor;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getMacAddr() { return mac; }
    public String getOHwid() { return userId; }
    public String getOLotkey() { return projectId; }
    public String getOPw() { return name; }
    public String getNHwid() { return uuid; }
    public String getNLotkey() { return label; }
    public String getNTxpower() { return major; }
    public String getNPw() { return minor; }
}
