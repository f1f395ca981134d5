/*
 * Maps LuxBeaconConfig objects to rows of the LUX_BEACON_CONFIG table for greenDAO, using twenty
 * columns in one fixed order. createTable and dropTable run the DDL. bindValues writes an object's
 * fields into statement parameters 1 to 20. readKey and the readEntity overloads read cursor
 * positions offset+0 to offset+19, and updateKeyAfterInsert stores the generated id. The position
 * of each column is shared by Properties, the CREATE statement, both bindValues overloads and both
 * readEntity overloads. Inserting, removing or reordering a column therefore means editing all six
 * places in step.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import beacon.model.LuxBeaconConfig;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class LuxBeaconConfigDao extends AbstractDao<LuxBeaconConfig, Long> {

    /**
     * The unquoted table name; createTable and dropTable repeat it quoted, so a rename changes all
     * three.
     */
    public static final String TABLENAME = "LUX_BEACON_CONFIG";

    /**
     * Twenty properties with ordinals 0 to 19; apart from the Long Id every property is a String,
     * so even power, index and channel values are stored as text.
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
        /**
         * The selective-enabled group takes ordinals 12 to 15, which bind to parameters 13 to 16
         * and read from offset+12 to offset+15.
         */
        public final static Property NSelectiveEnabled = new Property(12, String.class, "nSelectiveEnabled", false, "N_SELECTIVE_ENABLED");
        public final static Property NSelectiveEnabledChannel37 = new Property(13, String.class, "nSelectiveEnabledChannel37", false, "N_SELECTIVE_ENABLED_CHANNEL37");
        public final static Property NSelectiveEnabledChannel38 = new Property(14, String.class, "nSelectiveEnabledChannel38", false, "N_SELECTIVE_ENABLED_CHANNEL38");
        public final static Property NSelectiveEnabledChannel39 = new Property(15, String.class, "nSelectiveEnabledChannel39", false, "N_SELECTIVE_ENABLED_CHANNEL39");
        /**
         * The four N_USER entries take ordinals 16 to 19, the last of the table.
         */
        public final static Property NUserBenabled = new Property(16, String.class, "nUserBenabled", false, "N_USER_BENABLED");
        public final static Property NUserBsavingIx = new Property(17, String.class, "nUserBsavingIx", false, "N_USER_BSAVING_IX");
        public final static Property NUserBsavingTxpower = new Property(18, String.class, "nUserBsavingTxpower", false, "N_USER_BSAVING_TXPOWER");
        public final static Property NUserBttlas = new Property(19, String.class, "nUserBttlas", false, "N_USER_BTTLAS");
    }

    /**
     * ifExists true makes dropping an absent table a no-op; false lets SQLite raise an error.
     */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LUX_BEACON_CONFIG\"");
    }


    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns appear in ordinal order because every reader and binder goes by position; all
        // nineteen non-key columns are nullable TEXT, and _id is generated when inserted as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"LUX_BEACON_CONFIG\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"MAC_ADDR\" TEXT," +
                "\"O_UUID\" TEXT," +
                "\"O_MAJOR\" TEXT," +
                "\"O_MINOR\" TEXT," +
                "\"O_PW\" TEXT," +
                "\"N_UUID\" TEXT," +
                "\"N_MAJOR\" TEXT," +
                "\"N_MINOR\" TEXT," +
                "\"N_TXPOWER\" TEXT," +
                "\"N_IX\" TEXT," +
                "\"N_PW\" TEXT," +
                "\"N_SELECTIVE_ENABLED\" TEXT," +
                "\"N_SELECTIVE_ENABLED_CHANNEL37\" TEXT," +
                "\"N_SELECTIVE_ENABLED_CHANNEL38\" TEXT," +
                "\"N_SELECTIVE_ENABLED_CHANNEL39\" TEXT," +
                "\"N_USER_BENABLED\" TEXT," +
                "\"N_USER_BSAVING_IX\" TEXT," +
                "\"N_USER_BSAVING_TXPOWER\" TEXT," +
                "\"N_USER_BTTLAS\" TEXT);"); // 20
    }


    // Reads the primary key from the first column at the given offset.
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only position offset+0; a NULL key gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * The session goes only to the base class; this DAO keeps no reference of its own.
     */
    public LuxBeaconConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }


    // Binds the entity's columns to the statement.
    @Override
    protected final void bindValues(DatabaseStatement stmt, LuxBeaconConfig entity) {
        // The statement is reused across entities, so clearing stops a null field from inheriting
        // the previous entity's value; unbound parameters are NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL so SQLite assigns the key; a set id is written as
            // is.
            stmt.bindLong(1, id);
        }

        String macAddr = entity.getMacAddr();
        if (macAddr != null) {
            // Parameter index equals ordinal plus one since SQLite numbers parameters from 1:
            // MacAddr, ordinal 1, binds to 2.
            stmt.bindString(2, macAddr);
        }

        String oUuid = entity.getOUuid();
        if (oUuid != null) {
            // OUuid has ordinal 2, so it binds to parameter 3 and is read back from offset+2.
            stmt.bindString(3, oUuid);
        }

        String oMajor = entity.getOMajor();
        if (oMajor != null) {
            stmt.bindString(4, oMajor);
        }

        String oMinor = entity.getOMinor();
        if (oMinor != null) {
            stmt.bindString(5, oMinor);
        }

        String oPw = entity.getOPw();
        if (oPw != null) {
            // OPw, ordinal 5, is parameter 6.
            stmt.bindString(6, oPw);
        }

        String nUuid = entity.getNUuid();
        if (nUuid != null) {
            stmt.bindString(7, nUuid);
        }

        String nMajor = entity.getNMajor();
        if (nMajor != null) {
            stmt.bindString(8, nMajor);
        }

        String nMinor = entity.getNMinor();
        if (nMinor != null) {
            stmt.bindString(9, nMinor);
        }

        String nTxpower = entity.getNTxpower();
        if (nTxpower != null) {
            // NTxpower, ordinal 9, binds as text to parameter 10 even when it holds a number.
            stmt.bindString(10, nTxpower);
        }

        String nIx = entity.getNIx();
        if (nIx != null) {
            stmt.bindString(11, nIx);
        }

        String nPw = entity.getNPw();
        if (nPw != null) {
            stmt.bindString(12, nPw);
        }

        String nSelectiveEnabled = entity.getNSelectiveEnabled();
        if (nSelectiveEnabled != null) {
            // Parameters 13 to 16 carry the selective-enabled flag and its three channel values in
            // ordinal order.
            stmt.bindString(13, nSelectiveEnabled);
        }

        String nSelectiveEnabledChannel37 = entity.getNSelectiveEnabledChannel37();
        if (nSelectiveEnabledChannel37 != null) {
            stmt.bindString(14, nSelectiveEnabledChannel37);
        }

        String nSelectiveEnabledChannel38 = entity.getNSelectiveEnabledChannel38();
        if (nSelectiveEnabledChannel38 != null) {
            stmt.bindString(15, nSelectiveEnabledChannel38);
        }

        String nSelectiveEnabledChannel39 = entity.getNSelectiveEnabledChannel39();
        if (nSelectiveEnabledChannel39 != null) {
            stmt.bindString(16, nSelectiveEnabledChannel39);
        }

        String nUserBenabled = entity.getNUserBenabled();
        if (nUserBenabled != null) {
            // Parameters 17 to 20 carry the four N_USER values.
            stmt.bindString(17, nUserBenabled);
        }

        String nUserBsavingIx = entity.getNUserBsavingIx();
        if (nUserBsavingIx != null) {
            stmt.bindString(18, nUserBsavingIx);
        }

        String nUserBsavingTxpower = entity.getNUserBsavingTxpower();
        if (nUserBsavingTxpower != null) {
            stmt.bindString(19, nUserBsavingTxpower);
        }

        String nUserBttlas = entity.getNUserBttlas();
        if (nUserBttlas != null) {
            // Parameter 20 is the last; each of the twenty columns has exactly one parameter
            // index, matching the twenty properties.
            stmt.bindString(20, nUserBttlas);
        }

    }

    // Binds the entity's columns to the Android statement.
    @Override
    protected final void bindValues(SQLiteStatement stmt, LuxBeaconConfig entity) {
        // Mirrors the DatabaseStatement overload index for index; both must change together or
        // rows written through each path would differ.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String macAddr = entity.getMacAddr();
        if (macAddr != null) {
            // Same rule as the other overload: ordinal 1 binds to parameter 2.
            stmt.bindString(2, macAddr);
        }

        String oUuid = entity.getOUuid();
        if (oUuid != null) {
            stmt.bindString(3, oUuid);
        }

        String oMajor = entity.getOMajor();
        if (oMajor != null) {
            stmt.bindString(4, oMajor);
        }

        String oMinor = entity.getOMinor();
        if (oMinor != null) {
            stmt.bindString(5, oMinor);
        }

        String oPw = entity.getOPw();
        if (oPw != null) {
            stmt.bindString(6, oPw);
        }

        String nUuid = entity.getNUuid();
        if (nUuid != null) {
            stmt.bindString(7, nUuid);
        }

        String nMajor = entity.getNMajor();
        if (nMajor != null) {
            stmt.bindString(8, nMajor);
        }

        String nMinor = entity.getNMinor();
        if (nMinor != null) {
            stmt.bindString(9, nMinor);
        }

        String nTxpower = entity.getNTxpower();
        if (nTxpower != null) {
            // N_TXPOWER again at parameter 10, ordinal 9.
            stmt.bindString(10, nTxpower);
        }

        String nIx = entity.getNIx();
        if (nIx != null) {
            stmt.bindString(11, nIx);
        }

        String nPw = entity.getNPw();
        if (nPw != null) {
            stmt.bindString(12, nPw);
        }

        String nSelectiveEnabled = entity.getNSelectiveEnabled();
        if (nSelectiveEnabled != null) {
            stmt.bindString(13, nSelectiveEnabled);
        }

        String nSelectiveEnabledChannel37 = entity.getNSelectiveEnabledChannel37();
        if (nSelectiveEnabledChannel37 != null) {
            stmt.bindString(14, nSelectiveEnabledChannel37);
        }

        String nSelectiveEnabledChannel38 = entity.getNSelectiveEnabledChannel38();
        if (nSelectiveEnabledChannel38 != null) {
            stmt.bindString(15, nSelectiveEnabledChannel38);
        }

        String nSelectiveEnabledChannel39 = entity.getNSelectiveEnabledChannel39();
        if (nSelectiveEnabledChannel39 != null) {
            stmt.bindString(16, nSelectiveEnabledChannel39);
        }

        String nUserBenabled = entity.getNUserBenabled();
        if (nUserBenabled != null) {
            stmt.bindString(17, nUserBenabled);
        }

        String nUserBsavingIx = entity.getNUserBsavingIx();
        if (nUserBsavingIx != null) {
            stmt.bindString(18, nUserBsavingIx);
        }

        String nUserBsavingTxpower = entity.getNUserBsavingTxpower();
        if (nUserBsavingTxpower != null) {
            stmt.bindString(19, nUserBsavingTxpower);
        }

        String nUserBttlas = entity.getNUserBttlas();
        if (nUserBttlas != null) {
            // N_USER_BTTLAS, ordinal 19, is parameter 20.
            stmt.bindString(20, nUserBttlas);
        }

    }

    // Builds an entity from the cursor row starting at the given offset.
    @Override
    public LuxBeaconConfig readEntity(Cursor cursor, int offset) {
        // Consumes positions offset+0 to offset+19 in column order as constructor arguments,
        // turning each SQL NULL into Java null; the argument order must match the constructor's
        // parameter order, since a swap would silently put values in the wrong fields.
        return new LuxBeaconConfig(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // MAC_ADDR
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // O_UUID
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // O_MAJOR
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // O_MINOR
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // O_PW
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // N_UUID
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // N_MAJOR
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // N_MINOR
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // N_TXPOWER
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // N_IX
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // N_PW
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // N_SELECTIVE_ENABLED
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // N_SELECTIVE_ENABLED_CHANNEL37
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // N_SELECTIVE_ENABLED_CHANNEL38
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // N_SELECTIVE_ENABLED_CHANNEL39
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // N_USER_BENABLED
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // N_USER_BSAVING_IX
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // N_USER_BSAVING_TXPOWER
                cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // N_USER_BTTLAS
        );
    }


    // Stores the generated row id in the entity after an insert.
    @Override
    protected final Long updateKeyAfterInsert(LuxBeaconConfig entity, long rowId) {
        // Stores the id SQLite generated so later updates and deletes of this object hit the
        // inserted row.
        entity.setId(rowId);
        return rowId;
    }

    // Returns the entity's primary key.
    @Override
    public Long getKey(LuxBeaconConfig entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    // Entities of this table can be updated.
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Refills an existing object in place by assigning its fields directly from positions offset+0
     * to offset+19, without setters; greenDAO's refresh uses this to reload a row into an object
     * already held.
     */
    @Override
    public void readEntity(Cursor cursor, LuxBeaconConfig entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.label = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.uuid = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.major = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.minor = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.inputPassword = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.newUuid = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.newMajor = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.newMinor = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        entity.txPower = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        entity.ix = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
        entity.password = cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
        entity.selectiveChannel = cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12);
        entity.channel37 = cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13);
        entity.channel38 = cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14);
        entity.channel39 = cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15);
        entity.userB = cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16);
        entity.userBSavingIx = cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17);
        entity.userBSavingTx = cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18);
        // Position offset+19 is the last read, so the cursor must supply at least offset+20
        // columns.
        entity.userBTtlas = cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19);
    }

    @Override
    protected final boolean hasKey(LuxBeaconConfig entity) {
        // greenDAO's save inserts when this is false and updates when true; unlike getKey, a null
        // entity throws here.
        return entity.getId() != null;
    }
}
