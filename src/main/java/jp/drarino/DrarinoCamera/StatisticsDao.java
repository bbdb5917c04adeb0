/*
 * Maps Statistics entities to rows of the STATISTICS table, which has an _id key and three
 * nullable integer columns, for greenDAO's AbstractDao to insert, load and update. The same column
 * order runs through every method: Property ordinals 0 to 3, statement bind indexes 1 to 4, and
 * cursor positions offset+0 to offset+3. A null field becomes SQL NULL and reads back as null.
 * After an insert, the new row id is written back into the entity as its key.
 */
package jp.drarino.DrarinoCamera;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table STATISTICS.
 */
public class StatisticsDao extends AbstractDao<Statistics, Long> {

    public static final String TABLENAME = "STATISTICS";

    public static class Properties {
        /**
         * The arguments are the ordinal, the Java type, the property name, whether it is the
         * primary key and the column name. Only Id is the key, and it is stored in SQLite's "_id"
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Counts = new Property(1, Integer.class, "counts", false, "COUNTS");
        public final static Property Item = new Property(2, Integer.class, "item", false, "ITEM");
        public final static Property Period = new Property(3, Integer.class, "period", false, "PERIOD");
    };

    public StatisticsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists false, this fails if the table is already there. With true, a repeated
        // call leaves the existing table and its rows untouched.
        db.execSQL("CREATE TABLE " + constraint + "'STATISTICS' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'COUNTS' INTEGER," + // 1: counts
                "'ITEM' INTEGER," + // 2: item
                "'PERIOD' INTEGER);"); // 3: period
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there throws from execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STATISTICS'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Statistics entity) {
        // The statement is reused from one entity to the next, and null fields below bind nothing.
        // Without clearing, a null field would keep the previous entity's value instead of going
        // in as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so NULL is inserted into the INTEGER PRIMARY
            // KEY column and SQLite assigns the next row id itself.
            stmt.bindLong(1, id);
        }
 
        Integer counts = entity.getCounts();
        if (counts != null) {
            stmt.bindLong(2, counts);
        }
 
        Integer item = entity.getItem();
        if (item != null) {
            stmt.bindLong(3, item);
        }
 
        Integer period = entity.getPeriod();
        if (period != null) {
            stmt.bindLong(4, period);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the key is the first of
        // them; a NULL key reads as null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Statistics readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so SQL NULL comes back as a null field instead
        // of the 0 that getInt or getLong would give.
        Statistics entity = new Statistics( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // counts
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // item
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // period
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Statistics entity, int offset) {
        // Refills an existing entity in place, in the same column order as the constructor above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCounts(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setItem(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setPeriod(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Statistics entity, long rowId) {
        // The row id from the insert becomes the entity's id; for example, a new entity with a
        // null id stored as row 7 leaves with id 7.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Statistics entity) {
        // A null entity has no key, so null is returned instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets entities loaded through this DAO be updated by their key.
        return true;
    }
    
}
