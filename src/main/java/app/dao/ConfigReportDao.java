/*
 * Maps ConfigReport objects to rows of the CPLBCONFIG_REPORT table for greenDAO, following one
 * column order shared by Properties, the bind indexes and the cursor offsets. bindValues writes an
 * object's five mapped values into an insert or update statement. readKey and readEntity read them
 * back, and updateKeyAfterInsert stores the id SQLite generates. The DAO also keeps the owning
 * DaoSession and passes it to each entity it attaches, so objects it loads or inserts carry the
 * session they came from. TIMESTAMP is the only non-key column held as an integer.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import beacon.model.ConfigReport;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ConfigReportDao extends AbstractDao<ConfigReport, Long> {

    public static final String TABLENAME = "CPLBCONFIG_REPORT";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MacAddr = new Property(1, String.class, "macAddr", false, "MAC_ADDR");
        /**
         * A Long stored as INTEGER, bound with bindLong and read with getLong, so the full 64-bit
         * value round-trips.
         */
        public final static Property Timestamp = new Property(2, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
        public final static Property ProjectId = new Property(4, String.class, "projectId", false, "PROJECT_ID");
    }

    /**
     * Set once in the constructor and read by attachEntity.
     */
    private DaoSession daoSession;

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPLBCONFIG_REPORT\"");
    }


    // Reads the primary key from the first column at the given offset.
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset+0 holds the key; a NULL there gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Passing true adds IF NOT EXISTS, so the call succeeds on a database that already has the
        // table.
        db.execSQL("CREATE TABLE " + constraint + "\"CPLBCONFIG_REPORT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"MAC_ADDR\" TEXT," +
                "\"TIMESTAMP\" INTEGER," +
                "\"USER_ID\" TEXT," +
                "\"PROJECT_ID\" TEXT," +
                "\"M_CONFIG\" INTEGER);");
    }

    public ConfigReportDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Kept so attachEntity can give the same session to each entity.
        this.daoSession = daoSession;
    }

    // Returns the entity's primary key.
    @Override
    public Long getKey(ConfigReport entity) {
        // Null in, null out; no exception for a missing entity.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    // Binds the entity's columns to the statement.
    @Override
    protected final void bindValues(DatabaseStatement stmt, ConfigReport entity) {
        // Clears values left from the previous entity on a reused statement; unbound parameters
        // then stay NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String macAddr = entity.getMacAddr();
        if (macAddr != null) {
            stmt.bindString(2, macAddr);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // A timestamp such as 1000 is bound as integer parameter 3; a null timestamp leaves
            // the column NULL.
            stmt.bindLong(3, timestamp);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }

        String projectId = entity.getProjectId();
        if (projectId != null) {
            stmt.bindString(5, projectId);
        }


    }

    // Binds the entity's columns to the Android statement.
    @Override
    protected final void bindValues(SQLiteStatement stmt, ConfigReport entity) {
        // Mirrors the DatabaseStatement overload parameter for parameter; change both together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String macAddr = entity.getMacAddr();
        if (macAddr != null) {
            stmt.bindString(2, macAddr);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(3, timestamp);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }

        String projectId = entity.getProjectId();
        if (projectId != null) {
            stmt.bindString(5, projectId);
        }

    }

    // Attaches the entity and hands it the session.
    @Override
    protected final void attachEntity(ConfigReport entity) {
        super.attachEntity(entity);
        // Every entity attached through this DAO receives the session that built the DAO.
        entity.setDaoSession(daoSession);
    }

    // Builds an entity from the cursor row starting at the given offset.
    @Override
    public ConfigReport readEntity(Cursor cursor, int offset) {
        // Consumes positions offset+0 to offset+4 in column order; argument order must match the
        // constructor.
        return new ConfigReport(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // MAC_ADDR
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // TIMESTAMP
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // USER_ID
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // PROJECT_ID
        );
    }


    // Stores the generated row id in the entity after an insert.
    @Override
    protected final Long updateKeyAfterInsert(ConfigReport entity, long rowId) {
        // Writes the generated id into the object so later updates target the inserted row.
        entity.setId(rowId);
        return rowId;
    }

    // Entities of this table can be updated.
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Refills an existing object in place from the same five positions by direct field assignment.
     */
    @Override
    public void readEntity(Cursor cursor, ConfigReport entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.mac = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.timestamp = cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2);
        entity.uuid = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.label = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
    }

    @Override
    protected final boolean hasKey(ConfigReport entity) {
        // Drives greenDAO's save: no id means insert, an id means update; a null entity throws
        // here.
        return entity.getId() != null;
    }
}
