package app.dao;

import beacon.model.Beacon2;
import beacon.model.BeaconRecord;
import beacon.model.ConfigE;
import beacon.model.ConfigRecord;
import beacon.model.ConfigResultE;
import beacon.model.ReportRecordB;
import beacon.model.ReportRecordC;
import beacon.model.ReportRecordD;

import java.util.Map;

public class DaoSession extends j.c.b.c_2 {

    private final j.c.b.j.a scanDaoConfig;
    private final j.c.b.j.a configDaoConfig;
    private final j.c.b.j.a deviceDaoConfig;
    private final j.c.b.j.a alertDaoConfig;
    private final j.c.b.j.a beaconDaoConfig;
    private final j.c.b.j.a configReportDaoConfig;
    private final j.c.b.j.a luxBeaconConfigDaoConfig;
    private final j.c.b.j.a firmwareDaoConfig;

    private final BeaconConfigReportDao scanDao;
    private final ConfigDao configDao;
    private final UidConfigReportDao deviceDao;
    private final UidConfigDao alertDao;
    private final BeaconConfigDao beaconDao;
    private final ConfigReportDao configReportDao;
    private final LuxBeaconConfigDao luxBeaconConfigDao;
    private final ConfigReportDao2 firmwareDao;

    public DaoSession(j.c.b.h.a db, j.c.b.i.d_2 identityScopeType, Map<Class<? extends j.c.b.a<?, ?>>, j.c.b.j.a> daoConfigMap) {
        super(db);

        scanDaoConfig = daoConfigMap.get(BeaconConfigReportDao.class).clone();
        scanDaoConfig.a(identityScopeType);

        configDaoConfig = daoConfigMap.get(ConfigDao.class).clone();
        configDaoConfig.a(identityScopeType);

        deviceDaoConfig = daoConfigMap.get(UidConfigReportDao.class).clone();
        deviceDaoConfig.a(identityScopeType);

        alertDaoConfig = daoConfigMap.get(UidConfigDao.class).clone();
        alertDaoConfig.a(identityScopeType);

        beaconDaoConfig = daoConfigMap.get(BeaconConfigDao.class).clone();
        beaconDaoConfig.a(identityScopeType);

        configReportDaoConfig = daoConfigMap.get(ConfigReportDao.class).clone();
        configReportDaoConfig.a(identityScopeType);

        luxBeaconConfigDaoConfig = daoConfigMap.get(LuxBeaconConfigDao.class).clone();
        luxBeaconConfigDaoConfig.a(identityScopeType);

        firmwareDaoConfig = daoConfigMap.get(ConfigReportDao2.class).clone();
        firmwareDaoConfig.a(identityScopeType);

        scanDao = new BeaconConfigReportDao(scanDaoConfig, this);
        configDao = new ConfigDao(configDaoConfig, this);
        deviceDao = new UidConfigReportDao(deviceDaoConfig, this);
        alertDao = new UidConfigDao(alertDaoConfig, this);
        beaconDao = new BeaconConfigDao(beaconDaoConfig, this);
        configReportDao = new ConfigReportDao(configReportDaoConfig, this);
        luxBeaconConfigDao = new LuxBeaconConfigDao(luxBeaconConfigDaoConfig, this);
        firmwareDao = new ConfigReportDao2(firmwareDaoConfig, this);

        a(ReportRecordC.class, scanDao);
        a(ConfigRecord.class, configDao);
        a(ReportRecordB.class, deviceDao);
        a(BeaconRecord.class, alertDao);
        a(Beacon2.class, beaconDao);
        a(ReportRecordD.class, configReportDao);
        a(ConfigE.class, luxBeaconConfigDao);
        a(ConfigResultE.class, firmwareDao);

    }

    public void clearDaoIdentityScope() {
        scanDaoConfig.b();
        configDaoConfig.b();
        deviceDaoConfig.b();
        alertDaoConfig.b();
        beaconDaoConfig.b();
        configReportDaoConfig.b();
        luxBeaconConfigDaoConfig.b();
        firmwareDaoConfig.b();
    }

    public UidConfigReportDao getAlertDao() {
        return deviceDao;
    }

    public BeaconConfigReportDao getScanDao() {
        return scanDao;
    }

    public ConfigReportDao getConfigReportDao() {
        return configReportDao;
    }

    public ConfigReportDao2 getFirmwareDao() {
        return firmwareDao;
    }
}
