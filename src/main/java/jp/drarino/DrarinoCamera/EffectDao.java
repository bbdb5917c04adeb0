/*
 * Maps Effect objects to the EFFECT table for greenDAO. The Properties ordinals, the column order
 * in createTable, the bind indexes in bindValues and the cursor offsets in readEntity all describe
 * the same thirteen columns, so they must be changed together. Writes go from the entity through
 * bindValues into a statement, and updateKeyAfterInsert writes the new row id back. Reads go from
 * the cursor through readEntity to attachEntity, which hands the entity the session its lazy
 * relations need. The children relation is served by one prepared query that is reused across
 * calls.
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
 * DAO for table EFFECT.
 */
public class EffectDao extends AbstractDao<Effect, Long> {

    public static final String TABLENAME = "EFFECT";

    /**
     * Each ordinal is a cursor column index counted from the entity's offset. Bind indexes are one
     * higher because SQLite statement parameters start at 1.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public final static Property Parentid = new Property(3, Long.class, "parentid", false, "PARENTID");
        public final static Property Priority = new Property(4, Integer.class, "priority", false, "PRIORITY");
        public final static Property Category = new Property(5, Short.class, "category", false, "CATEGORY");
        public final static Property Limitation = new Property(6, Short.class, "limitation", false, "LIMITATION");
        public final static Property Favorite = new Property(7, Integer.class, "favorite", false, "FAVORITE");
        public final static Property Urls = new Property(8, String.class, "urls", false, "URLS");
        public final static Property Created = new Property(9, Date.class, "created", false, "CREATED");
        public final static Property Modified = new Property(10, Date.class, "modified", false, "MODIFIED");
        public final static Property Updated = new Property(11, Date.class, "updated", false, "UPDATED");
        public final static Property Thumbnail = new Property(12, byte[].class, "thumbnail", false, "THUMBNAIL");
    };

    /**
     * Kept so it can be passed into every attached Effect.
     */
    private DaoSession daoSession;

    /**
     * Built on the first call of _queryEffect_Children and reused after that.
     */
    private Query<Effect> effect_ChildrenQuery;

    public EffectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, the statement throws if EFFECT already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY is SQLite's rowid alias, so an insert with no id gets a new
        // one assigned.
        db.execSQL("CREATE TABLE " + constraint + "'EFFECT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'TYPE' INTEGER," + // 2: type
                "'PARENTID' INTEGER," + // 3: parentid
                "'PRIORITY' INTEGER," + // 4: priority
                "'CATEGORY' INTEGER," + // 5: category
                "'LIMITATION' INTEGER," + // 6: limitation
                "'FAVORITE' INTEGER," + // 7: favorite
                "'URLS' TEXT," + // 8: urls
                "'CREATED' INTEGER," + // 9: created
                "'MODIFIED' INTEGER," + // 10: modified
                "'UPDATED' INTEGER," + // 11: updated
                "'THUMBNAIL' BLOB);"); // 12: thumbnail
    }

    /**
     * Removes the table and all its rows; with ifExists false it throws when the table is missing.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EFFECT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Effect entity) {
        // The statement is reused from row to row, so old bindings are cleared first. A field left
        // null is then simply not bound and is written as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, which lets SQLite choose the key on insert.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
 
        Long parentid = entity.getParentid();
        if (parentid != null) {
            stmt.bindLong(4, parentid);
        }
 
        Integer priority = entity.getPriority();
        if (priority != null) {
            stmt.bindLong(5, priority);
        }
 
        Short category = entity.getCategory();
        if (category != null) {
            // The Short is widened to long for binding; category and limitation are read back with
            // getShort.
            stmt.bindLong(6, category);
        }
 
        Short limitation = entity.getLimitation();
        if (limitation != null) {
            stmt.bindLong(7, limitation);
        }
 
        Integer favorite = entity.getFavorite();
        if (favorite != null) {
            stmt.bindLong(8, favorite);
        }
 
        String urls = entity.getUrls();
        if (urls != null) {
            stmt.bindString(9, urls);
        }
 
        Date created = entity.getCreated();
        if (created != null) {
            // Stored as epoch milliseconds. For example, a Date 1000 ms after the epoch is stored
            // as 1000 and read back by readEntity as new Date(1000).
            stmt.bindLong(10, created.getTime());
        }
 
        Date modified = entity.getModified();
        if (modified != null) {
            stmt.bindLong(11, modified.getTime());
        }
 
        Date updated = entity.getUpdated();
        if (updated != null) {
            stmt.bindLong(12, updated.getTime());
        }
 
        byte[] thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            // Bound as a BLOB, so an empty array is stored as an empty blob rather than NULL.
            stmt.bindBlob(13, thumbnail);
        }
    }

    @Override
    protected void attachEntity(Effect entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session so that getInfo, getChildren, delete, update and
        // refresh can use it.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column offset+0. isNull is checked first because getLong would turn NULL into
        // 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Effect readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, 0 for a plain query. Every
        // column is checked with isNull first, because getLong, getInt and getShort would turn
        // NULL into 0.
        Effect entity = new Effect( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // parentid
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // priority
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5), // category
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6), // limitation
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // favorite
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // urls
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // created
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // modified
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // updated
            cursor.isNull(offset + 12) ? null : cursor.getBlob(offset + 12) // thumbnail
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Effect entity, int offset) {
        // Refills an existing instance in place, in the same column order, so the object keeps its
        // identity while taking the stored values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setParentid(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setPriority(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setCategory(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5));
        entity.setLimitation(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6));
        entity.setFavorite(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setUrls(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCreated(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setModified(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setUpdated(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setThumbnail(cursor.isNull(offset + 12) ? null : cursor.getBlob(offset + 12));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Effect entity, long rowId) {
        // Copies the row id SQLite assigned into the entity. For example, inserting an Effect with
        // a null id into an empty table gives rowId 1, and getId() then returns 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Effect entity) {
        // A null entity yields a null key instead of throwing.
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
    
    /** Internal query to resolve the "children" to-many relationship of Effect. */
    public List<Effect> _queryEffect_Children(Long parentid) {
        // Building the query is guarded by the DAO's lock, so two threads never both create it.
        synchronized (this) {
            if (effect_ChildrenQuery == null) {
                QueryBuilder<Effect> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real parentid is set on each call below.
                queryBuilder.where(Properties.Parentid.eq(null));
                effect_ChildrenQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter does not
        // disturb a call running on another thread.
        Query<Effect> query = effect_ChildrenQuery.forCurrentThread();
        query.setParameter(0, parentid);
        // Example: parentid 3 returns every Effect whose PARENTID is 3, or an empty list if there
        // are none.
        return query.list();
    }

}
