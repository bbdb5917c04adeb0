/*
 * Maps GeoTagLink objects to the GEO_TAG_LINK table, each of whose rows pairs an effect id with a
 * geotag id. Properties ordinals, createTable columns, bindValues indexes and readEntity offsets
 * describe the same three columns in the same order. Entities that are loaded or refilled receive
 * this DAO's session through attachEntity.
 */
package jp.drarino.DrarinoCamera;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table GEO_TAG_LINK.
 */
public class GeoTagLinkDao extends AbstractDao<GeoTagLink, Long> {

    public static final String TABLENAME = "GEO_TAG_LINK";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Effectid = new Property(1, Long.class, "effectid", false, "EFFECTID");
        public final static Property Geotagid = new Property(2, Long.class, "geotagid", false, "GEOTAGID");
    };

    /**
     * Handed to each GeoTagLink that this DAO attaches.
     */
    private DaoSession daoSession;

    public GeoTagLinkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Neither id column carries a foreign-key or uniqueness constraint, so the same pair can
        // be stored twice, and ids with no matching row are accepted.
        db.execSQL("CREATE TABLE " + constraint + "'GEO_TAG_LINK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'EFFECTID' INTEGER," + // 1: effectid
                "'GEOTAGID' INTEGER);"); // 2: geotagid
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GEO_TAG_LINK'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GeoTagLink entity) {
        // Clearing is needed because the statement is reused; a null effectid or geotagid is then
        // stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so SQLite assigns the rowid.
            stmt.bindLong(1, id);
        }
 
        Long effectid = entity.getEffectid();
        if (effectid != null) {
            stmt.bindLong(2, effectid);
        }
 
        Long geotagid = entity.getGeotagid();
        if (geotagid != null) {
            stmt.bindLong(3, geotagid);
        }
    }

    @Override
    protected void attachEntity(GeoTagLink entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Checked with isNull so that a NULL id reads as null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GeoTagLink readEntity(Cursor cursor, int offset) {
        // Example: with offset 0, a row (4, 10, 2) becomes a link with id 4, effectid 10 and
        // geotagid 2.
        GeoTagLink entity = new GeoTagLink( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // effectid
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // geotagid
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GeoTagLink entity, int offset) {
        // Overwrites the fields of an existing instance in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEffectid(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setGeotagid(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    @Override
    protected Long updateKeyAfterInsert(GeoTagLink entity, long rowId) {
        // Stores the assigned rowid in the entity so it can later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GeoTagLink entity) {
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
