package beacon.model;

import app.dao.DaoSession;

// One configuration written to a CPLB beacon (table CPLBCONFIG_REPORT).
public class ReportRecordD extends ReportRecord {
    private transient DaoSession daoSession;

    public ReportRecordD() {
    }

    public ReportRecordD(Long id, String mac, Long timestamp, String uuid, String label) {
        super(id, mac, timestamp, uuid, label);
    }

    public void applyTo(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
