package beacon.model;

// One configuration report written to a beacon; uuid and label carry the user and project ids.
public class ReportRecord {
    public Long id;
    public String mac;
    public Long timestamp;
    public String uuid;
    public String label;

    public ReportRecord() {
    }

    public ReportRecord(Long id, String mac, Long timestamp, String uuid, String label) {
        this.id = id;
        this.mac = mac;
        this.timestamp = timestamp;
        this.uuid = uuid;
        this.label = label;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getMacAddr() { return mac; }
    public Long getTimestamp() { return timestamp; }
    public String getUserId() { return uuid; }
    public String getProjectId() { return label; }
}
