package beacon.model;

import app.dao.DaoSession;

// One configuration written to a CP Eddystone-UID beacon (table CPEDDYSTONE_UIDCONFIG_REPORT); uuid and label carry the user and project ids.
public class ReportRecordB {
    public Long id;
    public String mac;
    public Long timestamp;
    public String uuid;
    public String label;
    private transient DaoSession daoSession;

    public ReportRecordB() {
    }

    public ReportRecordB(Long id, String mac, Long timestamp, String uuid, String label) {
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

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
