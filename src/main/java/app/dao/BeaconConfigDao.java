package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import beacon.model.BeaconConfig;

public class BeaconConfigDao extends j.c.b.a<BeaconConfig, Long> {

    @Override
    protected final boolean e() {
        return true;
    }

    public BeaconConfigDao(j.c.b.j.a config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void dropTable(j.c.b.h.a db, boolean ifExists) {
        db.a("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPIBEACON_CONFIG\"");
    }

    public static void createTable(j.c.b.h.a db, boolean ifNotExists) {
        db.a("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CPIBEACON_CONFIG\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC_ADDR\" TEXT,\"O_UUID\" TEXT,\"O_MAJOR\" TEXT,\"O_MINOR\" TEXT,\"O_PW\" TEXT,\"N_UUID\" TEXT,\"N_MAJOR\" TEXT,\"N_MINOR\" TEXT,\"N_TXPOWER\" TEXT,\"N_IX\" TEXT,\"N_PW\" TEXT,\"NSERIAL_ID\" TEXT);");
    }

    @Override
    protected final void a(j.c.b.h.c_2 stmt, BeaconConfig beaconConfig) {
        stmt.a();
        Long id = beaconConfig.getId();
        if (id != null) {
            stmt.a(1, id.longValue());
        }
        String macAddr = beaconConfig.getMacAddr();
        if (macAddr != null) {
            stmt.a(2, macAddr);
        }
        String oldUuid = beaconConfig.getOldUuid();
        if (oldUuid != null) {
            stmt.a(3, oldUuid);
        }
        String oldMajor = beaconConfig.getOldMajor();
        if (oldMajor != null) {
            stmt.a(4, oldMajor);
        }
        String oldMinor = beaconConfig.getOldMinor();
        if (oldMinor != null) {
            stmt.a(5, oldMinor);
        }
        String oldPw = beaconConfig.getOldPw();
        if (oldPw != null) {
            stmt.a(6, oldPw);
        }
        String newUuid = beaconConfig.getNewUuid();
        if (newUuid != null) {
            stmt.a(7, newUuid);
        }
        String newMajor = beaconConfig.getNewMajor();
        if (newMajor != null) {
            stmt.a(8, newMajor);
        }
        String newMinor = beaconConfig.getNewMinor();
        if (newMinor != null) {
            stmt.a(9, newMinor);
        }
        String newTxPower = beaconConfig.getNewTxPower();
        if (newTxPower != null) {
            stmt.a(10, newTxPower);
        }
        String newIx = beaconConfig.getNewIx();
        if (newIx != null) {
            stmt.a(11, newIx);
        }
        String newPw = beaconConfig.getNewPw();
        if (newPw != null) {
            stmt.a(12, newPw);
        }
        String newSerialId = beaconConfig.getNewSerialId();
        if (newSerialId != null) {
            stmt.a(13, newSerialId);
        }
    }

    @Override
    protected final void a(SQLiteStatement statement, BeaconConfig beaconConfig) {
        statement.clearBindings();
        Long id = beaconConfig.getId();
        if (id != null) {
            statement.bindLong(1, id.longValue());
        }
        String macAddr = beaconConfig.getMacAddr();
        if (macAddr != null) {
            statement.bindString(2, macAddr);
        }
        String oldUuid = beaconConfig.getOldUuid();
        if (oldUuid != null) {
            statement.bindString(3, oldUuid);
        }
        String oldMajor = beaconConfig.getOldMajor();
        if (oldMajor != null) {
            statement.bindString(4, oldMajor);
        }
        String oldMinor = beaconConfig.getOldMinor();
        if (oldMinor != null) {
            statement.bindString(5, oldMinor);
        }
        String oldPw = beaconConfig.getOldPw();
        if (oldPw != null) {
            statement.bindString(6, oldPw);
        }
        String newUuid = beaconConfig.getNewUuid();
        if (newUuid != null) {
            statement.bindString(7, newUuid);
        }
        String newMajor = beaconConfig.getNewMajor();
        if (newMajor != null) {
            statement.bindString(8, newMajor);
        }
        String newMinor = beaconConfig.getNewMinor();
        if (newMinor != null) {
            statement.bindString(9, newMinor);
        }
        String newTxPower = beaconConfig.getNewTxPower();
        if (newTxPower != null) {
            statement.bindString(10, newTxPower);
        }
        String newIx = beaconConfig.getNewIx();
        if (newIx != null) {
            statement.bindString(11, newIx);
        }
        String newPw = beaconConfig.getNewPw();
        if (newPw != null) {
            statement.bindString(12, newPw);
        }
        String newSerialId = beaconConfig.getNewSerialId();
        if (newSerialId != null) {
            statement.bindString(13, newSerialId);
        }
    }

    // the primary key is the first column of the row
    @Override
    public Long b(Cursor cursor, int i) {
        int keyIndex = i + 0;
        if (cursor.isNull(keyIndex)) {
            return null;
        }
        return Long.valueOf(cursor.getLong(keyIndex));
    }

    @Override
    public BeaconConfig a(Cursor cursor, int i) {
        return new BeaconConfig(cursor.isNull(i + 0) ? null : Long.valueOf(cursor.getLong(i + 0)), cursor.isNull(i + 1) ? null : cursor.getString(i + 1), cursor.isNull(i + 2) ? null : cursor.getString(i + 2), cursor.isNull(i + 3) ? null : cursor.getString(i + 3), cursor.isNull(i + 4) ? null : cursor.getString(i + 4), cursor.isNull(i + 5) ? null : cursor.getString(i + 5), cursor.isNull(i + 6) ? null : cursor.getString(i + 6), cursor.isNull(i + 7) ? null : cursor.getString(i + 7), cursor.isNull(i + 8) ? null : cursor.getString(i + 8), cursor.isNull(i + 9) ? null : cursor.getString(i + 9), cursor.isNull(i + 10) ? null : cursor.getString(i + 10), cursor.isNull(i + 11) ? null : cursor.getString(i + 11), cursor.isNull(i + 12) ? null : cursor.getString(i + 12));
    }

    @Override
    protected final Long a(BeaconConfig beaconConfig, long rowId) {
        beaconConfig.setId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    @Override
    public Long b(BeaconConfig beaconConfig) {
        return beaconConfig != null ? beaconConfig.getId() : null;
    }
}
