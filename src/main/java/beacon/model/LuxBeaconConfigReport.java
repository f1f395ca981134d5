package beacon.model;

// One configuration written to a LuxBeacon (table LUX_BEACON_CONFIG_REPORT); uuid and label carry the user and project ids.
public class LuxBeaconConfigReport {
    public Long id;
    public String address;
    public Long timestamp;
    public String uuid;
    public String label;

    public LuxBeaconConfigReport() {
    }

    public LuxBeaconConfigReport(Long id, String address, Long timestamp, String uuid, String label) {
        this.id = id;
        this.address = address;
        this.timestamp = timestamp;
        this.uuid = uuid;
        this.label = label;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getMacAddr() { return address; }
    public Long getTimestamp() { return timestamp; }
    public String getUserId() { return uuid; }
    public String getProjectId() { return label; }
}
