package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import beacon.model.UidConfigReport;

public class UidConfigReportDao extends j.c.b.a<UidConfigReport, Long> {
    private DaoSession daoSession;

    @Override
    protected final boolean e() {
        return true;
    }

    public UidConfigReportDao(j.c.b.j.a config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void dropTable(j.c.b.h.a db, boolean ifExists) {
        db.a("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPEDDYSTONE_UIDCONFIG_REPORT\"");
    }

    public static void createTable(j.c.b.h.a db, boolean ifNotExists) {
        db.a("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CPEDDYSTONE_UIDCONFIG_REPORT\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC_ADDR\" TEXT,\"TIMESTAMP\" INTEGER,\"USER_ID\" TEXT,\"PROJECT_ID\" TEXT,\"M_CONFIG\" INTEGER);");
    }

    @Override
    protected final void a(j.c.b.h.c_2 stmt, UidConfigReport report) {
        stmt.a();
        Long id = report.getId();
        if (id != null) {
            stmt.a(1, id.longValue());
        }
        String macAddr = report.getMacAddr();
        if (macAddr != null) {
            stmt.a(2, macAddr);
        }
        Long timestamp = report.getTimestamp();
        if (timestamp != null) {
            stmt.a(3, timestamp.longValue());
        }
        String userId = report.getUserId();
        if (userId != null) {
            stmt.a(4, userId);
        }
        String projectId = report.getProjectId();
        if (projectId != null) {
            stmt.a(5, projectId);
        }
    }

    @Override
    protected final void a(SQLiteStatement statement, UidConfigReport report) {
        statement.clearBindings();
        Long id = report.getId();
        if (id != null) {
            statement.bindLong(1, id.longValue());
        }
        String macAddr = report.getMacAddr();
        if (macAddr != null) {
            statement.bindString(2, macAddr);
        }
        Long timestamp = report.getTimestamp();
        if (timestamp != null) {
            statement.bindLong(3, timestamp.longValue());
        }
        String userId = report.getUserId();
        if (userId != null) {
            statement.bindString(4, userId);
        }
        String projectId = report.getProjectId();
        if (projectId != null) {
            statement.bindString(5, projectId);
        }
    }

    @Override
    protected final void a(UidConfigReport report) {
        super.a(report);
        report.setDaoSession(this.daoSession);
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
    public UidConfigReport a(Cursor cursor, int i) {
        return new UidConfigReport(cursor.isNull(i + 0) ? null : Long.valueOf(cursor.getLong(i + 0)), cursor.isNull(i + 1) ? null : cursor.getString(i + 1), cursor.isNull(i + 2) ? null : Long.valueOf(cursor.getLong(i + 2)), cursor.isNull(i + 3) ? null : cursor.getString(i + 3), cursor.isNull(i + 4) ? null : cursor.getString(i + 4));
    }

    @Override
    protected final Long a(UidConfigReport report, long rowId) {
        report.setId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    @Override
    public Long b(UidConfigReport report) {
        return report != null ? report.getId() : null;
    }
}
