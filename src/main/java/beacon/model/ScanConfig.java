package beacon.model;

// A LuxBeacon as seen by the configuration service.
public class ScanConfig {
    public String name;     // proximity UUID, 8-4-4-4-12
    public String label;    // MAC address
    public int duration;    // major
    public int interval;    // minor
    public int threshold;   // cap
    public int timeout;     // battery level
    public Window window;
    public Toggles toggles;
    public Options options;

    public class Window {
        public int txPower;   // dBm
        public int interval;  // ms
        public String password;
    }

    // channelFlagA/B/C: advertising channels 39/38/37 (bits 4/2/1 of the channel map)
    public class Toggles {
        public boolean channelEnabled;
        public boolean channelFlagA;
        public boolean channelFlagB;
        public boolean channelFlagC;
    }

    public class Options {
        public boolean userBEnabled;
        public int userBTxPower;  // dBm
        public int userBInterval; // ms
        public int userBTtlas;    // ms
    }
}
