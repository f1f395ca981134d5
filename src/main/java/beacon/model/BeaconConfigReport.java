package beacon.model;

import app.dao.DaoSession;

// One configuration written to a CP iBeacon beacon (table CPIBEACON_CONFIG_REPORT).
public class BeaconConfigReport extends ReportRecord {
    private transient DaoSession daoSession;

    public BeaconConfigReport() {
    }

    public BeaconConfigReport(Long id, String mac, Long timestamp, String uuid, String label) {
        super(id, mac, timestamp, uuid, label);
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
