package beacon.model;

// A CP iBeacon as seen by the configuration service: from its advert (scan) or read over GATT (detail).
public class SensorInfo {
    public String serial;   // proximity UUID, 8-4-4-4-12
    public String vendor;   // MAC address
    public String model;    // firmware version from the advert
    public int batch;       // major
    public int year;        // minor
    public int hwVersion;   // advert state (1 = configurable, 5 = half of a CPLB)
    public int swVersion;   // battery level from the advert
    public Params detail;

    public class Params {
        public String key;
        public int txPower;      // dBm
        public int broadcastIx;  // ms
        public String password;
    }
}
