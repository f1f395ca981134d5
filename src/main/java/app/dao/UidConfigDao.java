/*
 * Persists BeaconRecord entities in the CPEDDYSTONE_UIDCONFIG table through greenDAO's
 * AbstractDao. The schema has ten columns: "_id", then MAC_ADDR, then three O_ columns and five N_
 * columns. Both bindValues overloads bind the entity's getters at positions 1 to 10. readEntity
 * and readKey read the same ten positions back from a cursor offset. Unlike the report DAOs, this
 * one keeps no DaoSession, so entities are never handed one.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import beacon.model.BeaconRecord;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class UidConfigDao extends AbstractDao<BeaconRecord, Long> {

    /**
     * The same name appears literally in the dropTable and createTable SQL; changing it means
     * changing all three.
     */
    public static final String TABLENAME = "CPEDDYSTONE_UIDCONFIG";

    /**
     * Ten properties with ordinals 0 to 9; ordinal n is bind position n + 1 and cursor offset n,
     * and only Id is the key, mapped to "_id".
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MacAddr = new Property(1, String.class, "macAddr", false, "MAC_ADDR");
        public final static Property ONamespaceId = new Property(2, String.class, "oNamespaceId", false, "O_NAMESPACE_ID");
        public final static Property OInstanceId = new Property(3, String.class, "oInstanceId", false, "O_INSTANCE_ID");
        public final static Property OPw = new Property(4, String.class, "oPw", false, "O_PW");
        public final static Property NNamespaceId = new Property(5, String.class, "nNamespaceId", false, "N_NAMESPACE_ID");
        public final static Property NInstanceId = new Property(6, String.class, "nInstanceId", false, "N_INSTANCE_ID");
        public final static Property NTxpower = new Property(7, String.class, "nTxpower", false, "N_TXPOWER");
        public final static Property NIx = new Property(8, String.class, "nIx", false, "N_IX");
        public final static Property NPw = new Property(9, String.class, "nPw", false, "N_PW");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    public UidConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true adds IF EXISTS; false makes SQLite fail when the table is missing.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPEDDYSTONE_UIDCONFIG\"");
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Every column after "_id" is TEXT; "_id" is filled by SQLite on insert when the bound id
        // is NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CPEDDYSTONE_UIDCONFIG\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC_ADDR\" TEXT,\"O_NAMESPACE_ID\" TEXT,\"O_INSTANCE_ID\" TEXT,\"O_PW\" TEXT,\"N_NAMESPACE_ID\" TEXT,\"N_INSTANCE_ID\" TEXT,\"N_TXPOWER\" TEXT,\"N_IX\" TEXT,\"N_PW\" TEXT);");
    }

    /**
     * Binding for greenDAO's Database wrapper; kept identical to the SQLiteStatement overload.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, BeaconRecord beaconRecord) {
        // Nulls are skipped, so clearing is what turns them into NULL instead of leaving an
        // earlier entity's value in that slot.
        stmt.clearBindings();
        Long id = beaconRecord.getId();
        // Leaving the id unbound lets SQLite choose it; updateKeyAfterInsert then copies the new
        // row id onto the entity.
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        String macAddr = beaconRecord.getMacAddr();
        if (macAddr != null) {
            stmt.bindString(2, macAddr);
        }
        // Positions 3 to 5 hold the O_ values and 6 to 10 the N_ values, in CREATE TABLE order.
        String oldNamespaceId = beaconRecord.getOldNamespaceId();
        if (oldNamespaceId != null) {
            stmt.bindString(3, oldNamespaceId);
        }
        String oldInstanceId = beaconRecord.getOldInstanceId();
        if (oldInstanceId != null) {
            stmt.bindString(4, oldInstanceId);
        }
        String oldPw = beaconRecord.getOldPw();
        if (oldPw != null) {
            stmt.bindString(5, oldPw);
        }
        String newNamespaceId = beaconRecord.getNewNamespaceId();
        if (newNamespaceId != null) {
            stmt.bindString(6, newNamespaceId);
        }
        String newInstanceId = beaconRecord.getNewInstanceId();
        if (newInstanceId != null) {
            stmt.bindString(7, newInstanceId);
        }
        String newTxPower = beaconRecord.getNewTxPower();
        if (newTxPower != null) {
            stmt.bindString(8, newTxPower);
        }
        String newIx = beaconRecord.getNewIx();
        if (newIx != null) {
            stmt.bindString(9, newIx);
        }
        String newPw = beaconRecord.getNewPw();
        if (newPw != null) {
            stmt.bindString(10, newPw);
        }
    }

    /**
     * Same ten bindings for a raw Android SQLiteStatement; positions must match the overload
     * above.
     */
    @Override
    protected final void bindValues(SQLiteStatement statement, BeaconRecord beaconRecord) {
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
    public Long readKey(Cursor cursor, int i) {
        int keyIndex = i + 0;
        if (cursor.isNull(keyIndex)) {
            return null;
        }
        return Long.valueOf(cursor.getLong(keyIndex));
    }

    /**
     * Builds a new BeaconRecord from ten consecutive columns starting at i, where this entity's
     * columns begin in the cursor; SQL NULL gives null. With i = 2 the id is column 2 and N_PW
     * column 11.
     */
    @Override
    public BeaconRecord readEntity(Cursor cursor, int i) {
        return new BeaconRecord(cursor.isNull(i + 0) ? null : Long.valueOf(cursor.getLong(i + 0)), cursor.isNull(i + 1) ? null : cursor.getString(i + 1), cursor.isNull(i + 2) ? null : cursor.getString(i + 2), cursor.isNull(i + 3) ? null : cursor.getString(i + 3), cursor.isNull(i + 4) ? null : cursor.getString(i + 4), cursor.isNull(i + 5) ? null : cursor.getString(i + 5), cursor.isNull(i + 6) ? null : cursor.getString(i + 6), cursor.isNull(i + 7) ? null : cursor.getString(i + 7), cursor.isNull(i + 8) ? null : cursor.getString(i + 8), cursor.isNull(i + 9) ? null : cursor.getString(i + 9));
    }

    /**
     * With rowId 15, the record's id becomes 15 and 15 is returned as its key.
     */
    @Override
    protected final Long updateKeyAfterInsert(BeaconRecord beaconRecord, long rowId) {
        beaconRecord.setId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    @Override
    public Long getKey(BeaconRecord beaconRecord) {
        // Null-tolerant, unlike hasKey, which dereferences its argument.
        return beaconRecord != null ? beaconRecord.getId() : null;
    }

    /**
     * Overwrites the given entity's public fields in place from the ten columns starting at
     * offset, reading the first as a Long and the other nine as strings; SQL NULL gives null.
     */
    @Override
    public void readEntity(Cursor cursor, BeaconRecord entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.mac = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.timestamp = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.uuid = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.major = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.minor = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.power = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.name = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.rssi = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        entity.label = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
    }

    @Override
    protected final boolean hasKey(BeaconRecord entity) {
        // A null id means the record has no key yet.
        return entity.getId() != null;
    }
}
