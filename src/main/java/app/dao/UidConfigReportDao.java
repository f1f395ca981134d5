/*
 * Stores UidConfigReport entities in the CPEDDYSTONE_UIDCONFIG_REPORT table through greenDAO's
 * AbstractDao. The bindValues overloads write id, MAC_ADDR, TIMESTAMP, USER_ID and PROJECT_ID at
 * positions 1 to 5, and the readEntity methods read the same five values from a cursor offset. The
 * DAO holds the DaoSession it was built with and sets it on each entity in attachEntity. After an
 * insert, the new row id is written back by updateKeyAfterInsert.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import beacon.model.UidConfigReport;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class UidConfigReportDao extends AbstractDao<UidConfigReport, Long> {

    /**
     * Spelled out again in the dropTable and createTable SQL, so all three must change together.
     */
    public static final String TABLENAME = "CPEDDYSTONE_UIDCONFIG_REPORT";

    /**
     * Ordinal n maps to bind position n + 1 and cursor offset n; Timestamp is a Long, stored with
     * bindLong and read with getLong.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MacAddr = new Property(1, String.class, "macAddr", false, "MAC_ADDR");
        public final static Property Timestamp = new Property(2, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
        public final static Property ProjectId = new Property(4, String.class, "projectId", false, "PROJECT_ID");
    }
    /**
     * Assigned once in the constructor and passed to entities in attachEntity.
     */
    private DaoSession daoSession;

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    public UidConfigReportDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, SQLite raises an error if the table is not there.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPEDDYSTONE_UIDCONFIG_REPORT\"");
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // "_id" autoincrements when bound as NULL; TIMESTAMP is INTEGER to match the long binding.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CPEDDYSTONE_UIDCONFIG_REPORT\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC_ADDR\" TEXT,\"TIMESTAMP\" INTEGER,\"USER_ID\" TEXT,\"PROJECT_ID\" TEXT,\"M_CONFIG\" INTEGER);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UidConfigReport report) {
        // Skipped nulls only end up NULL because the bindings are cleared first; otherwise an
        // earlier entity's value would remain.
        stmt.clearBindings();
        Long id = report.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        String macAddr = report.getMacAddr();
        if (macAddr != null) {
            stmt.bindString(2, macAddr);
        }
        // A null timestamp leaves position 3 NULL instead of failing on unboxing.
        Long timestamp = report.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(3, timestamp.longValue());
        }
        String userId = report.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
        String projectId = report.getProjectId();
        if (projectId != null) {
            stmt.bindString(5, projectId);
        }
    }

    /**
     * Mirror of the DatabaseStatement overload for a raw SQLiteStatement; the positions must stay
     * identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement statement, UidConfigReport report) {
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

    /**
     * Runs when greenDAO attaches an entity to this DAO; the base step comes first, then the
     * entity receives the stored session.
     */
    @Override
    protected final void attachEntity(UidConfigReport report) {
        super.attachEntity(report);
        report.setDaoSession(this.daoSession);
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
     * Reads five columns from i; with i = 3 the id is column 3 and PROJECT_ID column 7.
     */
    @Override
    public UidConfigReport readEntity(Cursor cursor, int i) {
        return new UidConfigReport(cursor.isNull(i + 0) ? null : Long.valueOf(cursor.getLong(i + 0)), cursor.isNull(i + 1) ? null : cursor.getString(i + 1), cursor.isNull(i + 2) ? null : Long.valueOf(cursor.getLong(i + 2)), cursor.isNull(i + 3) ? null : cursor.getString(i + 3), cursor.isNull(i + 4) ? null : cursor.getString(i + 4));
    }

    /**
     * With rowId 9, the report's id is set to 9 and 9 is returned as its key.
     */
    @Override
    protected final Long updateKeyAfterInsert(UidConfigReport report, long rowId) {
        report.setId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    @Override
    public Long getKey(UidConfigReport report) {
        // Returns null for a null report instead of throwing.
        return report != null ? report.getId() : null;
    }

    /**
     * Refreshes an existing entity's fields in place from the five columns at offset, with SQL
     * NULL giving null.
     */
    @Override
    public void readEntity(Cursor cursor, UidConfigReport entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.mac = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.timestamp = cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2);
        entity.uuid = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.label = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
    }

    @Override
    protected final boolean hasKey(UidConfigReport entity) {
        // Requires a non-null entity; a null id means it has no key yet.
        return entity.getId() != null;
    }
}
