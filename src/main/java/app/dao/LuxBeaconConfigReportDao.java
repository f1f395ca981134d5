/*
 * Maps LuxBeaconConfigReport objects to the LUX_BEACON_CONFIG_REPORT SQLite table for greenDAO's
 * AbstractDao, keyed by a Long row id. The Properties ordinals, the column order in createTable,
 * the 1-based bind indices and the cursor offsets all use one order (_id, MAC_ADDR, TIMESTAMP,
 * USER_ID, PROJECT_ID), so adding or moving a column means changing every one of them together.
 * The entity's uuid and label fields are stored as USER_ID and PROJECT_ID. A new entity is
 * inserted with a null id, and updateKeyAfterInsert writes the row id SQLite assigns back into it.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import beacon.model.LuxBeaconConfigReport;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

// Reports of LuxBeacon configurations.
public class LuxBeaconConfigReportDao extends AbstractDao<LuxBeaconConfigReport, Long> {

    public static final String TABLENAME = "LUX_BEACON_CONFIG_REPORT";

    /**
     * Each Property holds the column's ordinal, which equals its cursor offset, plus the Java
     * type, the entity property name, a primary-key flag and the column name; only Id is flagged
     * as the key.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MacAddr = new Property(1, String.class, "macAddr", false, "MAC_ADDR");
        public final static Property Timestamp = new Property(2, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
        public final static Property ProjectId = new Property(4, String.class, "projectId", false, "PROJECT_ID");
    }

    public LuxBeaconConfigReportDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the call can run on every start without failing on an existing
        // table; AUTOINCREMENT on the INTEGER PRIMARY KEY lets SQLite pick the row id when none is
        // bound.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"LUX_BEACON_CONFIG_REPORT\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC_ADDR\" TEXT,\"TIMESTAMP\" INTEGER,\"USER_ID\" TEXT,\"PROJECT_ID\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LUX_BEACON_CONFIG_REPORT\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LuxBeaconConfigReport entity) {
        // Bindings are cleared first so a field that is null on this entity goes in as NULL
        // instead of a value left over from the last entity bound to the same statement.
        stmt.clearBindings();
        Long id = entity.getId();
        // With a null id, index 1 stays NULL and SQLite assigns the next row id on insert.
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

    @Override
    protected final void bindValues(SQLiteStatement stmt, LuxBeaconConfigReport entity) {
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

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the row, so column i is read at
        // offset + i; the key is column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LuxBeaconConfigReport readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order (id, address, timestamp, uuid, label); a NULL
        // column becomes a null field, never 0 or an empty string.
        return new LuxBeaconConfigReport(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(LuxBeaconConfigReport entity, long rowId) {
        // rowId is the id SQLite gave the new row; storing it makes hasKey true for this entity
        // from now on.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LuxBeaconConfigReport entity) {
        // A null entity gives a null key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public void readEntity(Cursor cursor, LuxBeaconConfigReport entity, int offset) {
        // Refills an existing object through its public fields: address, uuid and label are the
        // fields behind getMacAddr, getUserId and getProjectId, so MAC_ADDR, USER_ID and
        // PROJECT_ID land in them.
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.address = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.timestamp = cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2);
        entity.uuid = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.label = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
    }

    @Override
    protected final boolean hasKey(LuxBeaconConfigReport entity) {
        // A null id marks an entity that has no row yet.
        return entity.getId() != null;
    }
}
