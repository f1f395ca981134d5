package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import beacon.model.ConfigRecord;

public class ConfigDao extends j.c.b.a<ConfigRecord, Long> {

    public static void dropTable(j.c.b.h.a db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPLBCONFIG\"";
        db.a(sql);
    }

    public static void createTable(j.c.b.h.a db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.a("CREATE TABLE " + constraint + "\"CPLBCONFIG\" (" +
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
    public Long b(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    // Entities of this table can be updated.
    @Override
    protected final boolean e() {
        return true;
    }


    public ConfigDao(j.c.b.j.a config, DaoSession daoSession) {
        super(config, daoSession);
    }

    // Binds the entity's columns to the statement.
    @Override
    protected final void a(j.c.b.h.c_2 stmt, ConfigRecord entity) {
        stmt.a();

        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }

        String MAC_ADDR = entity.getMacAddr();
        if (MAC_ADDR != null) {
            stmt.a(2, MAC_ADDR);
        }

        String O_HWID = entity.getOHwid();
        if (O_HWID != null) {
            stmt.a(3, O_HWID);
        }

        String O_LOTKEY = entity.getOLotkey();
        if (O_LOTKEY != null) {
            stmt.a(4, O_LOTKEY);
        }

        String O_PW = entity.getOPw();
        if (O_PW != null) {
            stmt.a(5, O_PW);
        }

        String N_HWID = entity.getNHwid();
        if (N_HWID != null) {
            stmt.a(6, N_HWID);
        }

        String N_LOTKEY = entity.getNLotkey();
        if (N_LOTKEY != null) {
            stmt.a(7, N_LOTKEY);
        }

        String N_TXPOWER = entity.getNTxpower();
        if (N_TXPOWER != null) {
            stmt.a(8, N_TXPOWER);
        }

        String N_PW = entity.getNPw();
        if (N_PW != null) {
            stmt.a(9, N_PW);
        }
    }

    // Binds the entity's columns to the Android statement.
    @Override
    protected final void a(SQLiteStatement stmt, ConfigRecord entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String MAC_ADDR = entity.getMacAddr();
        if (MAC_ADDR != null) {
            stmt.bindString(2, MAC_ADDR);
        }

        String O_HWID = entity.getOHwid();
        if (O_HWID != null) {
            stmt.bindString(3, O_HWID);
        }

        String O_LOTKEY = entity.getOLotkey();
        if (O_LOTKEY != null) {
            stmt.bindString(4, O_LOTKEY);
        }

        String O_PW = entity.getOPw();
        if (O_PW != null) {
            stmt.bindString(5, O_PW);
        }

        String N_HWID = entity.getNHwid();
        if (N_HWID != null) {
            stmt.bindString(6, N_HWID);
        }

        String N_LOTKEY = entity.getNLotkey();
        if (N_LOTKEY != null) {
            stmt.bindString(7, N_LOTKEY);
        }

        String N_TXPOWER = entity.getNTxpower();
        if (N_TXPOWER != null) {
            stmt.bindString(8, N_TXPOWER);
        }

        String N_PW = entity.getNPw();
        if (N_PW != null) {
            stmt.bindString(9, N_PW);
        }
    }

    // Builds an entity from the cursor row starting at the given offset.
    @Override
    public ConfigRecord a(Cursor cursor, int offset) {
        ConfigRecord entity = new ConfigRecord(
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
        return entity;
    }

    // Stores the generated row id in the entity after an insert.
    @Override
    protected final Long a(ConfigRecord entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    // Returns the entity's primary key.
    @Override
    public Long b(ConfigRecord entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

}
