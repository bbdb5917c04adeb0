/*
 * Maps EffectInfo objects to the four-column EFFECT_INFO table. Properties ordinals, createTable
 * column order, bindValues indexes and readEntity offsets must stay aligned. The id is an INTEGER
 * PRIMARY KEY whose value matches an Effect's id, and Effect.getInfo loads the info by that id. No
 * foreign key ties the two tables together.
 */
package jp.drarino.DrarinoCamera;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table EFFECT_INFO.
 */
public class EffectInfoDao extends AbstractDao<EffectInfo, Long> {

    public static final String TABLENAME = "EFFECT_INFO";

    /**
     * Ordinals 0 to 3 are column positions counted from the entity's offset.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Comment = new Property(1, String.class, "comment", false, "COMMENT");
        public final static Property Thumbnail2 = new Property(2, byte[].class, "thumbnail2", false, "THUMBNAIL2");
        public final static Property Frontispiece = new Property(3, byte[].class, "frontispiece", false, "FRONTISPIECE");
    };

    private DaoSession daoSession;

    public EffectInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Without IF NOT EXISTS this throws if the table is already present.
        db.execSQL("CREATE TABLE " + constraint + "'EFFECT_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'COMMENT' TEXT," + // 1: comment
                "'THUMBNAIL2' BLOB," + // 2: thumbnail2
                "'FRONTISPIECE' BLOB);"); // 3: frontispiece
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EFFECT_INFO'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, EffectInfo entity) {
        // Cleared first because the statement is reused; null fields then stay unbound and are
        // stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // If id is null, SQLite assigns the next rowid, which need not match any Effect id.
            // Effect.getInfo finds the info only by that id, so the id must be set before insert.
            stmt.bindLong(1, id);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(2, comment);
        }
 
        byte[] thumbnail2 = entity.getThumbnail2();
        if (thumbnail2 != null) {
            stmt.bindBlob(3, thumbnail2);
        }
 
        byte[] frontispiece = entity.getFrontispiece();
        if (frontispiece != null) {
            stmt.bindBlob(4, frontispiece);
        }
    }

    @Override
    protected void attachEntity(EffectInfo entity) {
        super.attachEntity(entity);
        // Passes the session so the entity's delete, update and refresh can reach this DAO.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public EffectInfo readEntity(Cursor cursor, int offset) {
        // The id is checked with isNull so that a NULL key reads as null instead of 0.
        EffectInfo entity = new EffectInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // comment
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // thumbnail2
            cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3) // frontispiece
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, EffectInfo entity, int offset) {
        // Refills an existing instance in place, keeping the object while replacing its values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setComment(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setThumbnail2(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setFrontispiece(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
     }
    
    @Override
    protected Long updateKeyAfterInsert(EffectInfo entity, long rowId) {
        // Writes the assigned rowid back, so an info inserted with a null id carries its new key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(EffectInfo entity) {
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
