package beacon.model;

import app.dao.DaoSession;

// One configuration written to a CP Eddystone-UID beacon (table CPEDDYSTONE_UIDCONFIG_REPORT).
public class UidConfigReport extends ReportRecord {
    private transient DaoSession daoSession;

    public UidConfigReport() {
    }

    public UidConfigReport(Long id, String mac, Long timestamp, String uuid, String label) {
        super(id, mac, timestamp, uuid, label);
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
