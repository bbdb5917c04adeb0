/*
 * A greenDAO data access object that maps GeoTag entities to the GEO_TAG SQLite table with eight
 * columns: id, latitude, longitude, radius, valid-from and valid-to times, effect id and geotag
 * id. bindValues writes entity fields into an insert or update statement by position, and the
 * readEntity overloads build or refill an entity from a cursor starting at an offset. The column
 * order in Properties, createTable, the bind indexes and the cursor reads must therefore match.
 * Two lazily built queries filter by EFFECTID or GEOTAGID to resolve to-many relationships.
 */
package jp.drarino.DrarinoCamera;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * DAO for table GEO_TAG.
 */
public class GeoTagDao extends AbstractDao<GeoTag, Long> {

    public static final String TABLENAME = "GEO_TAG";

    /**
     * Properties of entity GeoTag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column position: readEntity reads offset plus ordinal and bindValues
         * binds ordinal plus 1. The id property maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Latitude = new Property(1, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(2, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Radius = new Property(3, Double.class, "radius", false, "RADIUS");
        /**
         * Dates are stored as INTEGER milliseconds from getTime and read back with new Date.
         */
        public final static Property Validfrom = new Property(4, Date.class, "validfrom", false, "VALIDFROM");
        public final static Property Validto = new Property(5, Date.class, "validto", false, "VALIDTO");
        public final static Property Effectid = new Property(6, Long.class, "effectid", false, "EFFECTID");
        public final static Property Geotagid = new Property(7, Long.class, "geotagid", false, "GEOTAGID");
    };

    /**
     * Set only by the two-argument constructor and handed to each entity in attachEntity; with the
     * one-argument constructor it stays null.
     */
    private DaoSession daoSession;

    /**
     * Built on first use under synchronized(this) and then reused for every call.
     */
    private Query<GeoTag> effect_GeotagtblQuery;
    private Query<GeoTag> geoTag_EffecttblQuery;

    public GeoTagDao(DaoConfig config) {
        super(config);
    }
    
    public GeoTagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, creating a table that already exists is not an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'GEO_TAG' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LATITUDE' REAL," + // 1: latitude
                "'LONGITUDE' REAL," + // 2: longitude
                "'RADIUS' REAL," + // 3: radius
                "'VALIDFROM' INTEGER," + // 4: validfrom
                "'VALIDTO' INTEGER," + // 5: validto
                "'EFFECTID' INTEGER," + // 6: effectid
                "'GEOTAGID' INTEGER);"); // 7: geotagid
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GEO_TAG'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GeoTag entity) {
        // Unbound indexes stay null after clearBindings, so a null field is written as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement indexes start at 1, one more than the Properties ordinals.
            stmt.bindLong(1, id);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(2, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(3, longitude);
        }
 
        Double radius = entity.getRadius();
        if (radius != null) {
            stmt.bindDouble(4, radius);
        }
 
        Date validfrom = entity.getValidfrom();
        if (validfrom != null) {
            stmt.bindLong(5, validfrom.getTime());
        }
 
        Date validto = entity.getValidto();
        if (validto != null) {
            stmt.bindLong(6, validto.getTime());
        }
 
        Long effectid = entity.getEffectid();
        if (effectid != null) {
            stmt.bindLong(7, effectid);
        }
 
        Long geotagid = entity.getGeotagid();
        if (geotagid != null) {
            stmt.bindLong(8, geotagid);
        }
    }

    @Override
    protected void attachEntity(GeoTag entity) {
        super.attachEntity(entity);
        // Hands the session to the entity after the base class has attached it.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row at offset; SQL NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GeoTag readEntity(Cursor cursor, int offset) {
        // The offset lets a row that begins with other columns be read. A NULL column becomes a
        // null field, and dates are rebuilt from milliseconds.
        GeoTag entity = new GeoTag( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // latitude
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // longitude
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // radius
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // validfrom
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // validto
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // effectid
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // geotagid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GeoTag entity, int offset) {
        // Refills an existing entity in place with the same column mapping as the constructor
        // path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLatitude(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setLongitude(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setRadius(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setValidfrom(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setValidto(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setEffectid(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setGeotagid(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GeoTag entity, long rowId) {
        // The rowid SQLite assigned on insert becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GeoTag entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the DAO write changes to entities it has loaded back to the table.
        return true;
    }
    
    /** Internal query to resolve the "geotagtbl" to-many relationship of Effect. */
    public List<GeoTag> _queryEffect_Geotagtbl(Long effectid) {
        // The lock only guards the one-time build. eq(null) leaves parameter 0 to be set on each
        // call, and forCurrentThread gives each thread its own copy, so setParameter on one thread
        // does not change another's query.
        synchronized (this) {
            if (effect_GeotagtblQuery == null) {
                QueryBuilder<GeoTag> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.Effectid.eq(null));
                effect_GeotagtblQuery = queryBuilder.build();
            }
        }
        Query<GeoTag> query = effect_GeotagtblQuery.forCurrentThread();
        query.setParameter(0, effectid);
        return query.list();
    }

    /** Internal query to resolve the "effecttbl" to-many relationship of GeoTag. */
    public List<GeoTag> _queryGeoTag_Effecttbl(Long geotagid) {
        synchronized (this) {
            if (geoTag_EffecttblQuery == null) {
                QueryBuilder<GeoTag> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.Geotagid.eq(null));
                geoTag_EffecttblQuery = queryBuilder.build();
            }
        }
        // Follows the same pattern as the effect query, but filters on GEOTAGID.
        Query<GeoTag> query = geoTag_EffecttblQuery.forCurrentThread();
        query.setParameter(0, geotagid);
        return query.list();
    }

}
