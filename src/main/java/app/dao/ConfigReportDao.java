package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import beacon.model.ReportRecordD;

public class ConfigReportDao extends j.c.b.a<ReportRecordD, Long> {

    private DaoSession daoSession;

    public static void dropTable(j.c.b.h.a db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPLBCONFIG_REPORT\"";
        db.a(sql);
    }


    // Reads the primary key from the first column at the given offset.
    @Override
    public Long b(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public static void createTable(j.c.b.h.a db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.a("CREATE TABLE " + constraint + "\"CPLBCONFIG_REPORT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"MAC_ADDR\" TEXT," +
                "\"TIMESTAMP\" INTEGER," +
                "\"USER_ID\" TEXT," +
                "\"PROJECT_ID\" TEXT," +
                "\"M_CONFIG\" INTEGER);");
    }

    public ConfigReportDao(j.c.b.j.a config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    // Returns the entity's primary key.
    @Override
    public Long b(ReportRecordD entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    // Binds the entity's columns to the statement.
    @Override
    protected final void a(j.c.b.h.c_2 stmt, ReportRecordD entity) {
        stmt.a();

        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }

        String MAC_ADDR = entity.getMacAddr();
        if (MAC_ADDR != null) {
            stmt.a(2, MAC_ADDR);
        }

        Long TIMESTAMP = entity.getTimestamp();
        if (TIMESTAMP != null) {
            stmt.a(3, TIMESTAMP);
        }

        String USER_ID = entity.getUserId();
        if (USER_ID != null) {
            stmt.a(4, USER_ID);
        }

        String PROJECT_ID = entity.getProjectId();
        if (PROJECT_ID != null) {
            stmt.a(5, PROJECT_ID);
        }


    }

    // Binds the entity's columns to the Android statement.
    @Override
    protected final void a(SQLiteStatement stmt, ReportRecordD entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String MAC_ADDR = entity.getMacAddr();
        if (MAC_ADDR != null) {
            stmt.bindString(2, MAC_ADDR);
        }

        Long TIMESTAMP = entity.getTimestamp();
        if (TIMESTAMP != null) {
            stmt.bindLong(3, TIMESTAMP);
        }

        String USER_ID = entity.getUserId();
        if (USER_ID != null) {
            stmt.bindString(4, USER_ID);
        }

        String PROJECT_ID = entity.getProjectId();
        if (PROJECT_ID != null) {
            stmt.bindString(5, PROJECT_ID);
        }

    }

    // Attaches the entity and hands it the session.
    @Override
    protected final void a(ReportRecordD entity) {
        super.a(entity);
        entity.applyTo(daoSession);
    }

    // Builds an entity from the cursor row starting at the given offset.
    @Override
    public ReportRecordD a(Cursor cursor, int offset) {
        ReportRecordD entity = new ReportRecordD(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // MAC_ADDR
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // TIMESTAMP
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // USER_ID
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // PROJECT_ID
        );
        return entity;
    }


    // Stores the generated row id in the entity after an insert.
    @Override
    protected final Long a(ReportRecordD entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    // Entities of this table can be updated.
    @Override
    protected final boolean e() {
        return true;
    }

}
