/*
 * Ties a greenDAO database to schema version 1 and registers the DAO classes, whose DaoConfig
 * entries land in daoConfigMap. Each new DaoSession receives that map. The static createAllTables
 * and dropAllTables run each DAO's DDL in the same fixed order. OpenHelper creates the schema when
 * the database file is first made, and DevOpenHelper handles a version change by wiping and
 * rebuilding it.
 */
package app.dao;

import android.content.Context;
import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the base class and to the open helper; raising it makes Android call
     * onUpgrade on databases created at a lower version.
     */
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds the DAO's DaoConfig and stores it under its class; DaoSession
        // looks up exactly these classes, so a DAO must be registered here before a session can
        // build it.
        registerDaoClass(BeaconConfigReportDao.class);
        registerDaoClass(ConfigDao.class);
        registerDaoClass(UidConfigReportDao.class);
        registerDaoClass(UidConfigDao.class);
        registerDaoClass(BeaconConfigDao.class);
        registerDaoClass(ConfigReportDao.class);
        registerDaoClass(LuxBeaconConfigDao.class);
        registerDaoClass(LuxBeaconConfigReportDao.class);
    }

    public DaoSession newSession() {
        // Session scope caches loaded entities per session, so loading the same key twice in one
        // session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * With ifNotExists false, SQLite raises an error for any table that already exists.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        BeaconConfigReportDao.createTable(db, ifNotExists);
        ConfigDao.createTable(db, ifNotExists);
        UidConfigReportDao.createTable(db, ifNotExists);
        UidConfigDao.createTable(db, ifNotExists);
        BeaconConfigDao.createTable(db, ifNotExists);
        ConfigReportDao.createTable(db, ifNotExists);
        LuxBeaconConfigDao.createTable(db, ifNotExists);
        LuxBeaconConfigReportDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        BeaconConfigReportDao.dropTable(db, ifExists);
        ConfigDao.dropTable(db, ifExists);
        UidConfigReportDao.dropTable(db, ifExists);
        UidConfigDao.dropTable(db, ifExists);
        BeaconConfigDao.dropTable(db, ifExists);
        ConfigReportDao.dropTable(db, ifExists);
        LuxBeaconConfigDao.dropTable(db, ifExists);
        LuxBeaconConfigReportDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        // Creates all tables when the database is first created.
        @Override
        public void onCreate(Database db) {
            // Runs only for a newly created database, where no table exists yet, so the plain
            // CREATE is used.
            DaoMaster.createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        // Upgrades by dropping and recreating all tables.
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            String message = "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables";
            // IF EXISTS keeps a table absent from the old schema from aborting the drop;
            // recreating afterwards loses every stored row on any version change.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
