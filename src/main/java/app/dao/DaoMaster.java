package app.dao;

import android.content.Context;

public class DaoMaster extends j.c.b.b {
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(j.c.b.h.a db) {
        super(db, SCHEMA_VERSION);
        a(BeaconConfigReportDao.class);
        a(ConfigDao.class);
        a(UidConfigReportDao.class);
        a(UidConfigDao.class);
        a(BeaconConfigDao.class);
        a(ConfigReportDao.class);
        a(LuxBeaconConfigDao.class);
        a(ConfigReportDao2.class);
    }

    public DaoSession newSession() {
        return new DaoSession(a_4, j.c.b.i.d_2.Session, b_3);
    }

    public static void createAllTables(j.c.b.h.a db, boolean ifNotExists) {
        BeaconConfigReportDao.createTable(db, ifNotExists);
        ConfigDao.createTable(db, ifNotExists);
        UidConfigReportDao.createTable(db, ifNotExists);
        UidConfigDao.createTable(db, ifNotExists);
        BeaconConfigDao.createTable(db, ifNotExists);
        ConfigReportDao.createTable(db, ifNotExists);
        LuxBeaconConfigDao.createTable(db, ifNotExists);
        ConfigReportDao2.createTable(db, ifNotExists);
    }

    public static void dropAllTables(j.c.b.h.a db, boolean ifExists) {
        BeaconConfigReportDao.dropTable(db, ifExists);
        ConfigDao.dropTable(db, ifExists);
        UidConfigReportDao.dropTable(db, ifExists);
        UidConfigDao.dropTable(db, ifExists);
        BeaconConfigDao.dropTable(db, ifExists);
        ConfigReportDao.dropTable(db, ifExists);
        LuxBeaconConfigDao.dropTable(db, ifExists);
        ConfigReportDao2.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends j.c.b.h.b {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        // Creates all tables when the database is first created.
        @Override
        public void a(j.c.b.h.a db) {
            DaoMaster.createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        // Upgrades by dropping and recreating all tables.
        @Override
        public void a(j.c.b.h.a db, int oldVersion, int newVersion) {
            String message = "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables";
            dropAllTables(db, true);
            a(db);
        }
    }

}
