/*
 * Maps Queue objects to the QUEUE table of text payloads, each with an entry time and an integer
 * type. Unlike the other DAOs shown, it keeps no session and does not override attachEntity, so
 * Queue entities get only the base class's handling. Column order is shared by Properties,
 * createTable, bindValues and readEntity, so changing one means changing all four.
 */
package jp.drarino.DrarinoCamera;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table QUEUE.
 */
public class QueueDao extends AbstractDao<Queue, Long> {

    public static final String TABLENAME = "QUEUE";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Data = new Property(1, String.class, "data", false, "DATA");
        /**
         * Stored as epoch milliseconds in an INTEGER column.
         */
        public final static Property Entered = new Property(2, Date.class, "entered", false, "ENTERED");
        public final static Property Type = new Property(3, Integer.class, "type", false, "TYPE");
    };

    public QueueDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Throws if QUEUE exists and ifNotExists is false.
        db.execSQL("CREATE TABLE " + constraint + "'QUEUE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DATA' TEXT," + // 1: data
                "'ENTERED' INTEGER," + // 2: entered
                "'TYPE' INTEGER);"); // 3: type
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'QUEUE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Queue entity) {
        // Clears the bindings left over from the previous row; null fields are then stored as
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(2, data);
        }
 
        Date entered = entity.getEntered();
        if (entered != null) {
            // Example: an entered Date 1500 ms after the epoch is stored as 1500.
            stmt.bindLong(3, entered.getTime());
        }
 
        Integer type = entity.getType();
        if (type != null) {
            // The Integer is widened to long for binding and read back with getInt.
            stmt.bindLong(4, type);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Checked with isNull so that a missing id is null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Queue readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward in ordinal order, and NULL columns become null
        // fields.
        Queue entity = new Queue( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // data
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // entered
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // type
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Queue entity, int offset) {
        // Refills an existing instance in place, keeping the object while replacing its values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setData(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEntered(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Queue entity, long rowId) {
        // Writes the rowid SQLite assigned back into the entity; for example, the first insert
        // into an empty table yields 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Queue entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
