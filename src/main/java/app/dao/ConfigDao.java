/*
 * Maps ConfigRecord objects to rows of the CPLBCONFIG SQLite table for greenDAO. The static
 * createTable and dropTable run the DDL. The instance methods move values between objects and
 * rows: bindValues fills statement parameters, readKey and the two readEntity overloads read
 * cursor columns, and updateKeyAfterInsert writes the generated id back. All of them rely on one
 * column order (_id, MAC_ADDR, O_HWID, O_LOTKEY, O_PW, N_HWID, N_LOTKEY, N_TXPOWER, N_PW).
 * Properties, the CREATE statement, the bind indexes and the cursor offsets all share it, so a
 * column added or moved must change in every one of them.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import beacon.model.ConfigRecord;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ConfigDao extends AbstractDao<ConfigRecord, Long> {

    /**
     * The unquoted table name; dropTable and createTable repeat it as quoted literals, so renaming
     * the table means changing all three strings.
     */
    public static final String TABLENAME = "CPLBCONFIG";

    /**
     * In each Property the first argument is the ordinal that fixes the column's position, the
     * boolean marks the primary key (true only for Id), and the last argument is the SQL column
     * name used when building queries.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MacAddr = new Property(1, String.class, "macAddr", false, "MAC_ADDR");
        public final static Property OHwid = new Property(2, String.class, "oHwid", false, "O_HWID");
        public final static Property OLotkey = new Property(3, String.class, "oLotkey", false, "O_LOTKEY");
        public final static Property OPw = new Property(4, String.class, "oPw", false, "O_PW");
        public final static Property NHwid = new Property(5, String.class, "nHwid", false, "N_HWID");
        public final static Property NLotkey = new Property(6, String.class, "nLotkey", false, "N_LOTKEY");
        public final static Property NTxpower = new Property(7, String.class, "nTxpower", false, "N_TXPOWER");
        public final static Property NPw = new Property(8, String.class, "nPw", false, "N_PW");
    }

    /**
     * With ifExists true a missing table is a no-op; with false SQLite raises an error when the
     * table is absent.
     */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPLBCONFIG\"");
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Every non-key column is TEXT without NOT NULL, so any field may be stored as NULL.
        // AUTOINCREMENT makes SQLite assign a fresh id when _id is inserted as NULL and never
        // reuse ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"CPLBCONFIG\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"MAC_ADDR\" TEXT," +
                "\"O_HWID\" TEXT," +
                "\"O_LOTKEY\" TEXT," +
                "\"O_PW\" TEXT," +
                "\"N_HWID\" TEXT," +
                "\"N_LOTKEY\" TEXT," +
                "\"N_TXPOWER\" TEXT," +
                "\"N_PW\" TEXT);");
    }


    // Reads the primary key from the first column at the given offset.
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row, so offset 0 reads column 0 and
        // offset 3 reads column 3. The isNull test yields null for a keyless row instead of
        // relying on what getLong does with NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    // Entities of this table can be updated.
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }


    /**
     * The session is only handed to the base class; this DAO keeps no reference of its own.
     */
    public ConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    // Binds the entity's columns to the statement.
    @Override
    protected final void bindValues(DatabaseStatement stmt, ConfigRecord entity) {
        // greenDAO reuses compiled statements across entities, so without clearing, a null field
        // would keep the previous entity's value; after clearBindings every parameter left unbound
        // is NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite generates the key on insert; a non-null id
        // is written as given.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String macAddr = entity.getMacAddr();
        if (macAddr != null) {
            // Parameter index is the property ordinal plus one because SQLite numbers parameters
            // from 1: MacAddr has ordinal 1 and binds to 2.
            stmt.bindString(2, macAddr);
        }

        String oHwid = entity.getOHwid();
        if (oHwid != null) {
            stmt.bindString(3, oHwid);
        }

        String oLotkey = entity.getOLotkey();
        if (oLotkey != null) {
            stmt.bindString(4, oLotkey);
        }

        String oPw = entity.getOPw();
        if (oPw != null) {
            stmt.bindString(5, oPw);
        }

        String nHwid = entity.getNHwid();
        if (nHwid != null) {
            stmt.bindString(6, nHwid);
        }

        String nLotkey = entity.getNLotkey();
        if (nLotkey != null) {
            stmt.bindString(7, nLotkey);
        }

        String nTxpower = entity.getNTxpower();
        if (nTxpower != null) {
            stmt.bindString(8, nTxpower);
        }

        String nPw = entity.getNPw();
        if (nPw != null) {
            // Parameter 9 is N_PW (ordinal 8), the last of the nine columns.
            stmt.bindString(9, nPw);
        }
    }

    // Binds the entity's columns to the Android statement.
    @Override
    protected final void bindValues(SQLiteStatement stmt, ConfigRecord entity) {
        // Same bindings as the DatabaseStatement overload but on the platform statement type; the
        // two must stay identical or rows written through each path would differ.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String macAddr = entity.getMacAddr();
        if (macAddr != null) {
            stmt.bindString(2, macAddr);
        }

        String oHwid = entity.getOHwid();
        if (oHwid != null) {
            stmt.bindString(3, oHwid);
        }

        String oLotkey = entity.getOLotkey();
        if (oLotkey != null) {
            stmt.bindString(4, oLotkey);
        }

        String oPw = entity.getOPw();
        if (oPw != null) {
            stmt.bindString(5, oPw);
        }

        String nHwid = entity.getNHwid();
        if (nHwid != null) {
            stmt.bindString(6, nHwid);
        }

        String nLotkey = entity.getNLotkey();
        if (nLotkey != null) {
            stmt.bindString(7, nLotkey);
        }

        String nTxpower = entity.getNTxpower();
        if (nTxpower != null) {
            stmt.bindString(8, nTxpower);
        }

        String nPw = entity.getNPw();
        if (nPw != null) {
            stmt.bindString(9, nPw);
        }
    }

    // Builds an entity from the cursor row starting at the given offset.
    @Override
    public ConfigRecord readEntity(Cursor cursor, int offset) {
        // Reads positions offset+0 through offset+8 in column order and passes them as constructor
        // arguments, turning each SQL NULL into Java null; the argument order must match the
        // constructor.
        return new ConfigRecord(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // MAC_ADDR
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // O_HWID
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // O_LOTKEY
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // O_PW
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // N_HWID
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // N_LOTKEY
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // N_TXPOWER
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // N_PW
        );
    }

    // Stores the generated row id in the entity after an insert.
    @Override
    protected final Long updateKeyAfterInsert(ConfigRecord entity, long rowId) {
        // rowId is the id SQLite assigned on insert; storing it lets later updates or deletes of
        // the same object find its row and makes hasKey true.
        entity.setId(rowId);
        return rowId;
    }

    // Returns the entity's primary key.
    @Override
    public Long getKey(ConfigRecord entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Overwrites an existing object in place by assigning its fields directly from the same nine
     * positions, without setters; greenDAO's refresh uses this to reload a row into an object
     * already in memory.
     */
    @Override
    public void readEntity(Cursor cursor, ConfigRecord entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.mac = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.userId = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.projectId = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.name = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.uuid = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.label = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.major = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.minor = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
    }

    @Override
    protected final boolean hasKey(ConfigRecord entity) {
        // Unlike getKey this dereferences the entity, so null throws. greenDAO's save inserts when
        // this is false and updates when it is true.
        return entity.getId() != null;
    }
}
