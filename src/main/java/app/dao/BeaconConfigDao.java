/*
 * Maps BeaconConfig entities to rows of the CPIBEACON_CONFIG SQLite table, with greenDAO's
 * AbstractDao base calling every method here. createTable and dropTable manage the schema, and the
 * two bindValues overloads copy an entity into a statement. The two readEntity methods and readKey
 * turn cursor rows back into entities and keys. Columns are matched by position: Properties
 * ordinal n is bind position n + 1 and cursor offset i + n, so the property list, the CREATE TABLE
 * column order, the bind indexes and the read offsets must change together.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import beacon.model.BeaconConfig;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class BeaconConfigDao extends AbstractDao<BeaconConfig, Long> {

    /**
     * The same name is written out literally inside the dropTable and createTable SQL, so renaming
     * the table means editing all three strings.
     */
    public static final String TABLENAME = "CPIBEACON_CONFIG";

    /**
     * Each Property holds ordinal, Java type, property name, key flag and column name; only Id is
     * flagged as the key, and it maps to "_id" rather than a name derived from the property.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MacAddr = new Property(1, String.class, "macAddr", false, "MAC_ADDR");
        public final static Property OUuid = new Property(2, String.class, "oUuid", false, "O_UUID");
        public final static Property OMajor = new Property(3, String.class, "oMajor", false, "O_MAJOR");
        public final static Property OMinor = new Property(4, String.class, "oMinor", false, "O_MINOR");
        public final static Property OPw = new Property(5, String.class, "oPw", false, "O_PW");
        public final static Property NUuid = new Property(6, String.class, "nUuid", false, "N_UUID");
        public final static Property NMajor = new Property(7, String.class, "nMajor", false, "N_MAJOR");
        public final static Property NMinor = new Property(8, String.class, "nMinor", false, "N_MINOR");
        public final static Property NTxpower = new Property(9, String.class, "nTxpower", false, "N_TXPOWER");
        public final static Property NIx = new Property(10, String.class, "nIx", false, "N_IX");
        public final static Property NPw = new Property(11, String.class, "nPw", false, "N_PW");
        public final static Property NserialId = new Property(12, String.class, "nserialId", false, "NSERIAL_ID");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    public BeaconConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifExists false the statement is DROP TABLE "CPIBEACON_CONFIG", which SQLite rejects
     * with an error when the table is absent; true adds IF EXISTS so a missing table is not an
     * error.
     */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPIBEACON_CONFIG\"");
    }

    /**
     * "_id" is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite fills it when the bound id is left
     * NULL; every other column is TEXT.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CPIBEACON_CONFIG\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC_ADDR\" TEXT,\"O_UUID\" TEXT,\"O_MAJOR\" TEXT,\"O_MINOR\" TEXT,\"O_PW\" TEXT,\"N_UUID\" TEXT,\"N_MAJOR\" TEXT,\"N_MINOR\" TEXT,\"N_TXPOWER\" TEXT,\"N_IX\" TEXT,\"N_PW\" TEXT,\"NSERIAL_ID\" TEXT);");
    }

    /**
     * Binds for greenDAO's Database wrapper; the SQLiteStatement overload below does the same
     * binding and must stay in step with it.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, BeaconConfig beaconConfig) {
        // Null fields are skipped rather than bound, so clearing is what makes them NULL: without
        // it a reused statement would keep the previous entity's value. For example, if entity A
        // bound "x" at position 9 and entity B has a null getNewMinor(), B would be written with
        // "x".
        stmt.clearBindings();
        Long id = beaconConfig.getId();
        // An unbound id stays NULL, so on insert SQLite assigns the next row id, which
        // updateKeyAfterInsert then stores on the entity.
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        String macAddr = beaconConfig.getMacAddr();
        if (macAddr != null) {
            stmt.bindString(2, macAddr);
        }
        // Positions 3 to 6 take the O_ columns, 7 to 12 the N_ columns and 13 NSERIAL_ID, in
        // CREATE TABLE order.
        String oldUuid = beaconConfig.getOldUuid();
        if (oldUuid != null) {
            stmt.bindString(3, oldUuid);
        }
        String oldMajor = beaconConfig.getOldMajor();
        if (oldMajor != null) {
            stmt.bindString(4, oldMajor);
        }
        String oldMinor = beaconConfig.getOldMinor();
        if (oldMinor != null) {
            stmt.bindString(5, oldMinor);
        }
        String oldPw = beaconConfig.getOldPw();
        if (oldPw != null) {
            stmt.bindString(6, oldPw);
        }
        String newUuid = beaconConfig.getNewUuid();
        if (newUuid != null) {
            stmt.bindString(7, newUuid);
        }
        String newMajor = beaconConfig.getNewMajor();
        if (newMajor != null) {
            stmt.bindString(8, newMajor);
        }
        String newMinor = beaconConfig.getNewMinor();
        if (newMinor != null) {
            stmt.bindString(9, newMinor);
        }
        String newTxPower = beaconConfig.getNewTxPower();
        if (newTxPower != null) {
            stmt.bindString(10, newTxPower);
        }
        String newIx = beaconConfig.getNewIx();
        if (newIx != null) {
            stmt.bindString(11, newIx);
        }
        String newPw = beaconConfig.getNewPw();
        if (newPw != null) {
            stmt.bindString(12, newPw);
        }
        String newSerialId = beaconConfig.getNewSerialId();
        if (newSerialId != null) {
            stmt.bindString(13, newSerialId);
        }
    }

    /**
     * Same mapping as the DatabaseStatement overload, for a raw Android SQLiteStatement; positions
     * 1 to 13 must match that overload and the table's column order.
     */
    @Override
    protected final void bindValues(SQLiteStatement statement, BeaconConfig beaconConfig) {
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
    public Long readKey(Cursor cursor, int i) {
        int keyIndex = i + 0;
        if (cursor.isNull(keyIndex)) {
            return null;
        }
        return Long.valueOf(cursor.getLong(keyIndex));
    }

    /**
     * Builds a new BeaconConfig from 13 consecutive columns starting at i, where this entity's
     * columns begin in the cursor; each SQL NULL becomes Java null. For example, with i = 4 the id
     * comes from column 4 and NSERIAL_ID from column 16.
     */
    @Override
    public BeaconConfig readEntity(Cursor cursor, int i) {
        return new BeaconConfig(cursor.isNull(i + 0) ? null : Long.valueOf(cursor.getLong(i + 0)), cursor.isNull(i + 1) ? null : cursor.getString(i + 1), cursor.isNull(i + 2) ? null : cursor.getString(i + 2), cursor.isNull(i + 3) ? null : cursor.getString(i + 3), cursor.isNull(i + 4) ? null : cursor.getString(i + 4), cursor.isNull(i + 5) ? null : cursor.getString(i + 5), cursor.isNull(i + 6) ? null : cursor.getString(i + 6), cursor.isNull(i + 7) ? null : cursor.getString(i + 7), cursor.isNull(i + 8) ? null : cursor.getString(i + 8), cursor.isNull(i + 9) ? null : cursor.getString(i + 9), cursor.isNull(i + 10) ? null : cursor.getString(i + 10), cursor.isNull(i + 11) ? null : cursor.getString(i + 11), cursor.isNull(i + 12) ? null : cursor.getString(i + 12));
    }

    /**
     * Receives the row id SQLite gave the new row: with rowId 42 the entity's id becomes 42 and 42
     * is returned as its key.
     */
    @Override
    protected final Long updateKeyAfterInsert(BeaconConfig beaconConfig, long rowId) {
        beaconConfig.setId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    /**
     * Returns null for a null entity, whereas hasKey below dereferences its argument and so needs
     * a non-null entity.
     */
    @Override
    public Long getKey(BeaconConfig beaconConfig) {
        return beaconConfig != null ? beaconConfig.getId() : null;
    }

    /**
     * Overwrites an existing entity's fields directly, not through setters, from the 13 columns
     * starting at offset; SQL NULL gives null, and offset + n reads the entity's column n.
     */
    @Override
    public void readEntity(Cursor cursor, BeaconConfig entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.mac = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.uuid = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.major = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.minor = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.password = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.newUuid = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.newMajor = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.newMinor = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        entity.newTxPower = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        entity.newInterval = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
        entity.newPassword = cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
        entity.newSerialId = cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12);
    }

    /**
     * A null id means the entity has no key yet, as for one that has not been inserted.
     */
    @Override
    protected final boolean hasKey(BeaconConfig entity) {
        return entity.getId() != null;
    }
}
