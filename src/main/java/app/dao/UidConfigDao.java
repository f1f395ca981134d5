package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import beacon.model.BeaconRecord;

public class UidConfigDao extends j.c.b.a<BeaconRecord, Long> {

    @Override
    protected final boolean e() {
        return true;
    }

    public UidConfigDao(j.c.b.j.a config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void dropTable(j.c.b.h.a db, boolean ifExists) {
        db.a("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPEDDYSTONE_UIDCONFIG\"");
    }

    public static void createTable(j.c.b.h.a db, boolean ifNotExists) {
        db.a("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CPEDDYSTONE_UIDCONFIG\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC_ADDR\" TEXT,\"O_NAMESPACE_ID\" TEXT,\"O_INSTANCE_ID\" TEXT,\"O_PW\" TEXT,\"N_NAMESPACE_ID\" TEXT,\"N_INSTANCE_ID\" TEXT,\"N_TXPOWER\" TEXT,\"N_IX\" TEXT,\"N_PW\" TEXT);");
    }

    @Override
    protected final void a(j.c.b.h.c_2 stmt, BeaconRecord beaconRecord) {
        stmt.a();
        Long id = beaconRecord.getId();
        if (id != null) {
            stmt.a(1, id.longValue());
        }
        String macAddr = beaconRecord.getMacAddr();
        if (macAddr != null) {
            stmt.a(2, macAddr);
        }
        String oldNamespaceId = beaconRecord.getOldNamespaceId();
        if (oldNamespaceId != null) {
            stmt.a(3, oldNamespaceId);
        }
        String oldInstanceId = beaconRecord.getOldInstanceId();
        if (oldInstanceId != null) {
            stmt.a(4, oldInstanceId);
        }
        String oldPw = beaconRecord.getOldPw();
        if (oldPw != null) {
            stmt.a(5, oldPw);
        }
        String newNamespaceId = beaconRecord.getNewNamespaceId();
        if (newNamespaceId != null) {
            stmt.a(6, newNamespaceId);
        }
        String newInstanceId = beaconRecord.getNewInstanceId();
        if (newInstanceId != null) {
            stmt.a(7, newInstanceId);
        }
        String newTxPower = beaconRecord.getNewTxPower();
        if (newTxPower != null) {
            stmt.a(8, newTxPower);
        }
        String newIx = beaconRecord.getNewIx();
        if (newIx != null) {
            stmt.a(9, newIx);
        }
        String newPw = beaconRecord.getNewPw();
        if (newPw != null) {
            stmt.a(10, newPw);
        }
    }

    @Override
    protected final void a(SQLiteStatement statement, BeaconRecord beaconRecord) {
        statement.clearBindings();
        Long id = beaconRecord.getId();
        if (id != null) {
            statement.bindLong(1, id.longValue());
        }
        String macAddr = beaconRecord.getMacAddr();
        if (macAddr != null) {
            statement.bindString(2, macAddr);
        }
        String oldNamespaceId = beaconRecord.getOldNamespaceId();
        if (oldNamespaceId != null) {
            statement.bindString(3, oldNamespaceId);
        }
        String oldInstanceId = beaconRecord.getOldInstanceId();
        if (oldInstanceId != null) {
            statement.bindString(4, oldInstanceId);
        }
        String oldPw = beaconRecord.getOldPw();
        if (oldPw != null) {
            statement.bindString(5, oldPw);
        }
        String newNamespaceId = beaconRecord.getNewNamespaceId();
        if (newNamespaceId != null) {
            statement.bindString(6, newNamespaceId);
        }
        String newInstanceId = beaconRecord.getNewInstanceId();
        if (newInstanceId != null) {
            statement.bindString(7, newInstanceId);
        }
        String newTxPower = beaconRecord.getNewTxPower();
        if (newTxPower != null) {
            statement.bindString(8, newTxPower);
        }
        String newIx = beaconRecord.getNewIx();
        if (newIx != null) {
            statement.bindString(9, newIx);
        }
        String newPw = beaconRecord.getNewPw();
        if (newPw != null) {
            statement.bindString(10, newPw);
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
    public BeaconRecord a(Cursor cursor, int i) {
        return new BeaconRecord(cursor.isNull(i + 0) ? null : Long.valueOf(cursor.getLong(i + 0)), cursor.isNull(i + 1) ? null : cursor.getString(i + 1), cursor.isNull(i + 2) ? null : cursor.getString(i + 2), cursor.isNull(i + 3) ? null : cursor.getString(i + 3), cursor.isNull(i + 4) ? null : cursor.getString(i + 4), cursor.isNull(i + 5) ? null : cursor.getString(i + 5), cursor.isNull(i + 6) ? null : cursor.getString(i + 6), cursor.isNull(i + 7) ? null : cursor.getString(i + 7), cursor.isNull(i + 8) ? null : cursor.getString(i + 8), cursor.isNull(i + 9) ? null : cursor.getString(i + 9));
    }

    @Override
    protected final Long a(BeaconRecord beaconRecord, long rowId) {
        beaconRecord.setId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    @Override
    public Long b(BeaconRecord beaconRecord) {
        return beaconRecord != null ? beaconRecord.getId() : null;
    }
}
