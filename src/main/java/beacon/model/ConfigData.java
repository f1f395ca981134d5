package beacon.model;

// A CP Eddystone-UID beacon as seen by the configuration service.
public class ConfigData {
    public String deviceId;  // namespace id, hex
    public String model;     // instance id, hex
    public String firmware;
    public String location;  // MAC address
    public int txPower;      // advert kind (2 = configurable)
    public int interval;     // battery level
    public Detail detail;

    public class Detail {
        public String key;
        public int txPower;      // dBm
        public int broadcastIx;  // ms
        public String password;
    }
}
