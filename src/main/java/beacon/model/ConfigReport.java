package beacon.model;

import app.dao.DaoSession;

// One configuration written to a CPLB beacon (table CPLBCONFIG_REPORT).
public class ConfigReport extends ReportRecord {
    private transient DaoSession daoSession;

    public ConfigReport() {
    }

    public ConfigReport(Long id, String mac, Long timestamp, String uuid, String label) {
        super(id, mac, timestamp, uuid, label);
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
