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
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig scanDaoConfig;
    private final DaoConfig configDaoConfig;
    private final DaoConfig deviceDaoConfig;
    private final DaoConfig alertDaoConfig;
    private final DaoConfig beaconDaoConfig;
    private final DaoConfig configReportDaoConfig;
    private final DaoConfig luxBeaconConfigDaoConfig;
    private final DaoConfig firmwareDaoConfig;

    private final BeaconConfigReportDao scanDao;
    private final ConfigDao configDao;
    private final UidConfigReportDao deviceDao;
    private final UidConfigDao alertDao;
    private final BeaconConfigDao beaconDao;
    private final ConfigReportDao configReportDao;
    private final LuxBeaconConfigDao luxBeaconConfigDao;
    private final ConfigReportDao2 firmwareDao;

    public DaoSession(Database db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        scanDaoConfig = daoConfigMap.get(BeaconConfigReportDao.class).clone();
        scanDaoConfig.initIdentityScope(identityScopeType);

        configDaoConfig = daoConfigMap.get(ConfigDao.class).clone();
        configDaoConfig.initIdentityScope(identityScopeType);

        deviceDaoConfig = daoConfigMap.get(UidConfigReportDao.class).clone();
        deviceDaoConfig.initIdentityScope(identityScopeType);

        alertDaoConfig = daoConfigMap.get(UidConfigDao.class).clone();
        alertDaoConfig.initIdentityScope(identityScopeType);

        beaconDaoConfig = daoConfigMap.get(BeaconConfigDao.class).clone();
        beaconDaoConfig.initIdentityScope(identityScopeType);

        configReportDaoConfig = daoConfigMap.get(ConfigReportDao.class).clone();
        configReportDaoConfig.initIdentityScope(identityScopeType);

        luxBeaconConfigDaoConfig = daoConfigMap.get(LuxBeaconConfigDao.class).clone();
        luxBeaconConfigDaoConfig.initIdentityScope(identityScopeType);

        firmwareDaoConfig = daoConfigMap.get(ConfigReportDao2.class).clone();
        firmwareDaoConfig.initIdentityScope(identityScopeType);

        scanDao = new BeaconConfigReportDao(scanDaoConfig, this);
        configDao = new ConfigDao(configDaoConfig, this);
        deviceDao = new UidConfigReportDao(deviceDaoConfig, this);
        alertDao = new UidConfigDao(alertDaoConfig, this);
        beaconDao = new BeaconConfigDao(beaconDaoConfig, this);
        configReportDao = new ConfigReportDao(configReportDaoConfig, this);
        luxBeaconConfigDao = new LuxBeaconConfigDao(luxBeaconConfigDaoConfig, this);
        firmwareDao = new ConfigReportDao2(firmwareDaoConfig, this);

        registerDao(ReportRecordC.class, scanDao);
        registerDao(ConfigRecord.class, configDao);
        registerDao(ReportRecordB.class, deviceDao);
        registerDao(BeaconRecord.class, alertDao);
        registerDao(Beacon2.class, beaconDao);
        registerDao(ReportRecordD.class, configReportDao);
        registerDao(ConfigE.class, luxBeaconConfigDao);
        registerDao(ConfigResultE.class, firmwareDao);

    }

    public void clearDaoIdentityScope() {
        scanDaoConfig.clearIdentityScope();
        configDaoConfig.clearIdentityScope();
        deviceDaoConfig.clearIdentityScope();
        alertDaoConfig.clearIdentityScope();
        beaconDaoConfig.clearIdentityScope();
        configReportDaoConfig.clearIdentityScope();
        luxBeaconConfigDaoConfig.clearIdentityScope();
        firmwareDaoConfig.clearIdentityScope();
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
