/*
 * Holds one link row pairing an Effect id with a GeoTag id, and turns either id into its entity on
 * demand through the attached DaoSession. Each relation getter caches the loaded object together
 * with the key it was loaded for. It reloads only when the foreign-key field no longer matches
 * that key. The matching setters store the object and its id together, so no load follows.
 * __setDaoSession must have run with a non-null session before any relation getter, delete, update
 * or refresh; otherwise these throw DaoException.
 */
package jp.drarino.DrarinoCamera;

import de.greenrobot.dao.DaoException;

public class GeoTagLink {

    private Long id;
    private Long effectid;
    private Long geotagid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GeoTagLinkDao myDao;

    private Effect effect;
    /**
     * Key the cached effect was loaded or set for; null means nothing has been resolved yet.
     */
    private Long effect__resolvedKey;

    private GeoTag geotag;
    private Long geotag__resolvedKey;

    public GeoTagLink() {
    }

    public GeoTagLink(Long id) {
        this.id = id;
    }

    public GeoTagLink(Long id, Long effectid, Long geotagid) {
        this.id = id;
        this.effectid = effectid;
        this.geotagid = geotagid;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw.
        myDao = daoSession != null ? daoSession.getGeoTagLinkDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEffectid() {
        return effectid;
    }

    public void setEffectid(Long effectid) {
        this.effectid = effectid;
    }

    public Long getGeotagid() {
        return geotagid;
    }

    public void setGeotagid(Long geotagid) {
        this.geotagid = geotagid;
    }

    /** To-one relationship, resolved on first access. */
    public Effect getEffect() {
        Long __key = this.effectid;
        // The cache is reused only while effectid equals the resolved key. For example, after
        // setEffect with an Effect of id 5 followed by setEffectid(7), the next call sees 5 != 7
        // and loads id 7.
        if (effect__resolvedKey == null || !effect__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EffectDao targetDao = daoSession.getEffectDao();
            // The load runs outside the lock; only the field pair is swapped under synchronized,
            // so effect and its key always change together.
            Effect effectNew = targetDao.load(__key);
            synchronized (this) {
                effect = effectNew;
            	effect__resolvedKey = __key;
            }
        }
        return effect;
    }

    public void setEffect(Effect effect) {
        synchronized (this) {
            this.effect = effect;
            effectid = effect == null ? null : effect.getId();
            // Marking the new id as resolved lets the next getEffect return this object without a
            // database load.
            effect__resolvedKey = effectid;
        }
    }

    /** To-one relationship, resolved on first access. */
    public GeoTag getGeotag() {
        Long __key = this.geotagid;
        if (geotag__resolvedKey == null || !geotag__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GeoTagDao targetDao = daoSession.getGeoTagDao();
            GeoTag geotagNew = targetDao.load(__key);
            synchronized (this) {
                geotag = geotagNew;
            	geotag__resolvedKey = __key;
            }
        }
        return geotag;
    }

    public void setGeotag(GeoTag geotag) {
        synchronized (this) {
            this.geotag = geotag;
            geotagid = geotag == null ? null : geotag.getId();
            // Same pairing as setEffect: the next getGeotag returns this object until geotagid is
            // changed separately.
            geotag__resolvedKey = geotagid;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

}
