package beacon.model;

// A CPLB beacon as seen by the configuration service.
public class ModuleInfo {
    public String name;     // HWID, hex
    public String status;   // MAC address
    public String version;  // firmware version, from the device's CP advert
    public int code;        // battery level
    public Params detail;

    public class Params {
        public String key;
        public String lotKey;  // hex
        public int txPower;    // dBm
        public String password;
    }
}
