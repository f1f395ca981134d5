/*
 * Holds one DAO per entity type for a single greenDAO session. The constructor clones each
 * DaoConfig from the master's map and gives each clone an identity scope of the requested type. It
 * then builds the DAO on that config and registers it against its entity class, so generic session
 * calls route an entity to the right DAO. Because the configs are cloned, the identity caches
 * belong to this session alone, and clearDaoIdentityScope empties all of them.
 */
package app.dao;

import beacon.model.BeaconConfig;
import beacon.model.BeaconRecord;
import beacon.model.LuxBeaconConfig;
import beacon.model.ConfigRecord;
import beacon.model.LuxBeaconConfigReport;
import beacon.model.UidConfigReport;
import beacon.model.BeaconConfigReport;
import beacon.model.ConfigReport;

import java.util.Map;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master configs; each carries this session's identity cache.
     */
    private final DaoConfig beaconConfigReportDaoConfig;
    private final DaoConfig configDaoConfig;
    private final DaoConfig uidConfigReportDaoConfig;
    private final DaoConfig uidConfigDaoConfig;
    private final DaoConfig beaconConfigDaoConfig;
    private final DaoConfig configReportDaoConfig;
    private final DaoConfig luxBeaconConfigDaoConfig;
    private final DaoConfig luxBeaconConfigReportDaoConfig;

    /**
     * Each DAO is built on the config field of the matching name above.
     */
    private final BeaconConfigReportDao beaconConfigReportDao;
    private final ConfigDao configDao;
    private final UidConfigReportDao uidConfigReportDao;
    private final UidConfigDao uidConfigDao;
    private final BeaconConfigDao beaconConfigDao;
    private final ConfigReportDao configReportDao;
    private final LuxBeaconConfigDao luxBeaconConfigDao;
    private final LuxBeaconConfigReportDao luxBeaconConfigReportDao;

    public DaoSession(Database db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's cache apart from other sessions made from the same master;
        // a class missing from the map makes get return null and clone throw.
        beaconConfigReportDaoConfig = daoConfigMap.get(BeaconConfigReportDao.class).clone();
        // With IdentityScopeType.Session loaded entities are cached by key; with None no cache is
        // kept.
        beaconConfigReportDaoConfig.initIdentityScope(identityScopeType);

        configDaoConfig = daoConfigMap.get(ConfigDao.class).clone();
        configDaoConfig.initIdentityScope(identityScopeType);

        uidConfigReportDaoConfig = daoConfigMap.get(UidConfigReportDao.class).clone();
        uidConfigReportDaoConfig.initIdentityScope(identityScopeType);

        uidConfigDaoConfig = daoConfigMap.get(UidConfigDao.class).clone();
        uidConfigDaoConfig.initIdentityScope(identityScopeType);

        beaconConfigDaoConfig = daoConfigMap.get(BeaconConfigDao.class).clone();
        beaconConfigDaoConfig.initIdentityScope(identityScopeType);

        configReportDaoConfig = daoConfigMap.get(ConfigReportDao.class).clone();
        configReportDaoConfig.initIdentityScope(identityScopeType);

        luxBeaconConfigDaoConfig = daoConfigMap.get(LuxBeaconConfigDao.class).clone();
        luxBeaconConfigDaoConfig.initIdentityScope(identityScopeType);

        luxBeaconConfigReportDaoConfig = daoConfigMap.get(LuxBeaconConfigReportDao.class).clone();
        luxBeaconConfigReportDaoConfig.initIdentityScope(identityScopeType);

        // DAOs are created only after every config has its scope, and receive this session so a
        // DAO such as ConfigReportDao can hand it to entities.
        beaconConfigReportDao = new BeaconConfigReportDao(beaconConfigReportDaoConfig, this);
        configDao = new ConfigDao(configDaoConfig, this);
        uidConfigReportDao = new UidConfigReportDao(uidConfigReportDaoConfig, this);
        uidConfigDao = new UidConfigDao(uidConfigDaoConfig, this);
        beaconConfigDao = new BeaconConfigDao(beaconConfigDaoConfig, this);
        configReportDao = new ConfigReportDao(configReportDaoConfig, this);
        luxBeaconConfigDao = new LuxBeaconConfigDao(luxBeaconConfigDaoConfig, this);
        luxBeaconConfigReportDao = new LuxBeaconConfigReportDao(luxBeaconConfigReportDaoConfig, this);

        // Maps each entity class to its DAO; generic session methods find the DAO from the
        // entity's class, so an unregistered class cannot go through them.
        registerDao(BeaconConfigReport.class, beaconConfigReportDao);
        registerDao(ConfigRecord.class, configDao);
        registerDao(UidConfigReport.class, uidConfigReportDao);
        registerDao(BeaconRecord.class, uidConfigDao);
        registerDao(BeaconConfig.class, beaconConfigDao);
        registerDao(ConfigReport.class, configReportDao);
        registerDao(LuxBeaconConfig.class, luxBeaconConfigDao);
        registerDao(LuxBeaconConfigReport.class, luxBeaconConfigReportDao);

    }

    /**
     * Empties every cache; objects already returned stay usable, but later loads build new
     * instances from the database.
     */
    public void clearDaoIdentityScope() {
        beaconConfigReportDaoConfig.clearIdentityScope();
        configDaoConfig.clearIdentityScope();
        uidConfigReportDaoConfig.clearIdentityScope();
        uidConfigDaoConfig.clearIdentityScope();
        beaconConfigDaoConfig.clearIdentityScope();
        configReportDaoConfig.clearIdentityScope();
        luxBeaconConfigDaoConfig.clearIdentityScope();
        luxBeaconConfigReportDaoConfig.clearIdentityScope();
    }

    public UidConfigReportDao getUidConfigReportDao() {
        return uidConfigReportDao;
    }

    public BeaconConfigReportDao getBeaconConfigReportDao() {
        return beaconConfigReportDao;
    }

    public ConfigReportDao getConfigReportDao() {
        return configReportDao;
    }

    public LuxBeaconConfigReportDao getLuxBeaconConfigReportDao() {
        return luxBeaconConfigReportDao;
    }
}
