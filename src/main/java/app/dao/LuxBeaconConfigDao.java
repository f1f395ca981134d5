package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import beacon.model.ConfigE;

public class LuxBeaconConfigDao extends j.c.b.a<ConfigE, Long> {

    public static void dropTable(j.c.b.h.a db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LUX_BEACON_CONFIG\"";
        db.a(sql);
    }


    public static void createTable(j.c.b.h.a db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.a("CREATE TABLE " + constraint + "\"LUX_BEACON_CONFIG\" (" +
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
    public Long b(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public LuxBeaconConfigDao(j.c.b.j.a config, DaoSession daoSession) {
        super(config, daoSession);
    }


    // Binds the entity's columns to the statement.
    @Override
    protected final void a(j.c.b.h.c_2 stmt, ConfigE entity) {
        stmt.a();

        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }

        String MAC_ADDR = entity.getMacAddr();
        if (MAC_ADDR != null) {
            stmt.a(2, MAC_ADDR);
        }

        String O_UUID = entity.getOUuid();
        if (O_UUID != null) {
            stmt.a(3, O_UUID);
        }

        String O_MAJOR = entity.getOMajor();
        if (O_MAJOR != null) {
            stmt.a(4, O_MAJOR);
        }

        String O_MINOR = entity.getOMinor();
        if (O_MINOR != null) {
            stmt.a(5, O_MINOR);
        }

        String O_PW = entity.getOPw();
        if (O_PW != null) {
            stmt.a(6, O_PW);
        }

        String N_UUID = entity.getNUuid();
        if (N_UUID != null) {
            stmt.a(7, N_UUID);
        }

        String N_MAJOR = entity.getNMajor();
        if (N_MAJOR != null) {
            stmt.a(8, N_MAJOR);
        }

        String N_MINOR = entity.getNMinor();
        if (N_MINOR != null) {
            stmt.a(9, N_MINOR);
        }

        String N_TXPOWER = entity.getNTxpower();
        if (N_TXPOWER != null) {
            stmt.a(10, N_TXPOWER);
        }

        String N_IX = entity.getNIx();
        if (N_IX != null) {
            stmt.a(11, N_IX);
        }

        String N_PW = entity.getNPw();
        if (N_PW != null) {
            stmt.a(12, N_PW);
        }

        String N_SELECTIVE_ENABLED = entity.getNSelectiveEnabled();
        if (N_SELECTIVE_ENABLED != null) {
            stmt.a(13, N_SELECTIVE_ENABLED);
        }

        String N_SELECTIVE_ENABLED_CHANNEL37 = entity.getNSelectiveEnabledChannel37();
        if (N_SELECTIVE_ENABLED_CHANNEL37 != null) {
            stmt.a(14, N_SELECTIVE_ENABLED_CHANNEL37);
        }

        String N_SELECTIVE_ENABLED_CHANNEL38 = entity.getNSelectiveEnabledChannel38();
        if (N_SELECTIVE_ENABLED_CHANNEL38 != null) {
            stmt.a(15, N_SELECTIVE_ENABLED_CHANNEL38);
        }

        String N_SELECTIVE_ENABLED_CHANNEL39 = entity.getNSelectiveEnabledChannel39();
        if (N_SELECTIVE_ENABLED_CHANNEL39 != null) {
            stmt.a(16, N_SELECTIVE_ENABLED_CHANNEL39);
        }

        String N_USER_BENABLED = entity.getNUserBenabled();
        if (N_USER_BENABLED != null) {
            stmt.a(17, N_USER_BENABLED);
        }

        String N_USER_BSAVING_IX = entity.getNUserBsavingIx();
        if (N_USER_BSAVING_IX != null) {
            stmt.a(18, N_USER_BSAVING_IX);
        }

        String N_USER_BSAVING_TXPOWER = entity.getNUserBsavingTxpower();
        if (N_USER_BSAVING_TXPOWER != null) {
            stmt.a(19, N_USER_BSAVING_TXPOWER);
        }

        String N_USER_BTTLAS = entity.getNUserBttlas();
        if (N_USER_BTTLAS != null) {
            stmt.a(20, N_USER_BTTLAS);
        }

    }

    // Binds the entity's columns to the Android statement.
    @Override
    protected final void a(SQLiteStatement stmt, ConfigE entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String MAC_ADDR = entity.getMacAddr();
        if (MAC_ADDR != null) {
            stmt.bindString(2, MAC_ADDR);
        }

        String O_UUID = entity.getOUuid();
        if (O_UUID != null) {
            stmt.bindString(3, O_UUID);
        }

        String O_MAJOR = entity.getOMajor();
        if (O_MAJOR != null) {
            stmt.bindString(4, O_MAJOR);
        }

        String O_MINOR = entity.getOMinor();
        if (O_MINOR != null) {
            stmt.bindString(5, O_MINOR);
        }

        String O_PW = entity.getOPw();
        if (O_PW != null) {
            stmt.bindString(6, O_PW);
        }

        String N_UUID = entity.getNUuid();
        if (N_UUID != null) {
            stmt.bindString(7, N_UUID);
        }

        String N_MAJOR = entity.getNMajor();
        if (N_MAJOR != null) {
            stmt.bindString(8, N_MAJOR);
        }

        String N_MINOR = entity.getNMinor();
        if (N_MINOR != null) {
            stmt.bindString(9, N_MINOR);
        }

        String N_TXPOWER = entity.getNTxpower();
        if (N_TXPOWER != null) {
            stmt.bindString(10, N_TXPOWER);
        }

        String N_IX = entity.getNIx();
        if (N_IX != null) {
            stmt.bindString(11, N_IX);
        }

        String N_PW = entity.getNPw();
        if (N_PW != null) {
            stmt.bindString(12, N_PW);
        }

        String N_SELECTIVE_ENABLED = entity.getNSelectiveEnabled();
        if (N_SELECTIVE_ENABLED != null) {
            stmt.bindString(13, N_SELECTIVE_ENABLED);
        }

        String N_SELECTIVE_ENABLED_CHANNEL37 = entity.getNSelectiveEnabledChannel37();
        if (N_SELECTIVE_ENABLED_CHANNEL37 != null) {
            stmt.bindString(14, N_SELECTIVE_ENABLED_CHANNEL37);
        }

        String N_SELECTIVE_ENABLED_CHANNEL38 = entity.getNSelectiveEnabledChannel38();
        if (N_SELECTIVE_ENABLED_CHANNEL38 != null) {
            stmt.bindString(15, N_SELECTIVE_ENABLED_CHANNEL38);
        }

        String N_SELECTIVE_ENABLED_CHANNEL39 = entity.getNSelectiveEnabledChannel39();
        if (N_SELECTIVE_ENABLED_CHANNEL39 != null) {
            stmt.bindString(16, N_SELECTIVE_ENABLED_CHANNEL39);
        }

        String N_USER_BENABLED = entity.getNUserBenabled();
        if (N_USER_BENABLED != null) {
            stmt.bindString(17, N_USER_BENABLED);
        }

        String N_USER_BSAVING_IX = entity.getNUserBsavingIx();
        if (N_USER_BSAVING_IX != null) {
            stmt.bindString(18, N_USER_BSAVING_IX);
        }

        String N_USER_BSAVING_TXPOWER = entity.getNUserBsavingTxpower();
        if (N_USER_BSAVING_TXPOWER != null) {
            stmt.bindString(19, N_USER_BSAVING_TXPOWER);
        }

        String N_USER_BTTLAS = entity.getNUserBttlas();
        if (N_USER_BTTLAS != null) {
            stmt.bindString(20, N_USER_BTTLAS);
        }

    }

    // Builds an entity from the cursor row starting at the given offset.
    @Override
    public ConfigE a(Cursor cursor, int offset) {
        ConfigE entity = new ConfigE(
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
        return entity;
    }


    // Stores the generated row id in the entity after an insert.
    @Override
    protected final Long a(ConfigE entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    // Returns the entity's primary key.
    @Override
    public Long b(ConfigE entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    // Entities of this table can be updated.
    @Override
    protected final boolean e() {
        return true;
    }

}
