/*
 * Row object for the EFFECT table that can also reach its EffectInfo and its child effects once
 * EffectDao has attached a session. Column values live in plain fields, set by the constructors,
 * the setters or EffectDao.readEntity. The DAO calls __setDaoSession when it attaches the entity.
 * getInfo, getChildren, delete, update and refresh all need that session and throw DaoException
 * while it is null. Relations are cached on first access: info is reloaded only when id changes,
 * children never.
 */
package jp.drarino.DrarinoCamera;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * A stamp or stamp folder of the gallery, with its details (info, same id) and the effects whose
 * parentid is its id (children), both loaded lazily.
 */
public class Effect {

    private Long id;
    private String name;
    private Integer type;
    private Long parentid;
    private Integer priority;
    private Short category;
    private Short limitation;
    private Integer favorite;
    private String urls;
    /**
     * EffectDao stores the three dates as milliseconds since the epoch.
     */
    private java.util.Date created;
    private java.util.Date modified;
    private java.util.Date updated;
    private byte[] thumbnail;

    /**
     * Marked transient, so the session is not part of the entity's serialized state.
     */
    private transient DaoSession daoSession;

    private transient EffectDao myDao;

    private EffectInfo info;
    /**
     * The id that info was last loaded or set for; null means info has not been resolved yet.
     */
    private Long info__resolvedKey;

    /**
     * Null until getChildren first loads it; after that the list is kept.
     */
    private List<Effect> children;

    public Effect() {
    }

    public Effect(Long id) {
        this.id = id;
    }

    public Effect(Long id, String name, Integer type, Long parentid, Integer priority, Short category, Short limitation, Integer favorite, String urls, java.util.Date created, java.util.Date modified, java.util.Date updated, byte[] thumbnail) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.parentid = parentid;
        this.priority = priority;
        this.category = category;
        this.limitation = limitation;
        this.favorite = favorite;
        this.urls = urls;
        this.created = created;
        this.modified = modified;
        this.updated = updated;
        this.thumbnail = thumbnail;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, after which delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getEffectDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getParentid() {
        return parentid;
    }

    public void setParentid(Long parentid) {
        this.parentid = parentid;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Short getCategory() {
        return category;
    }

    public void setCategory(Short category) {
        this.category = category;
    }

    public Short getLimitation() {
        return limitation;
    }

    public void setLimitation(Short limitation) {
        this.limitation = limitation;
    }

    public Integer getFavorite() {
        return favorite;
    }

    public void setFavorite(Integer favorite) {
        this.favorite = favorite;
    }

    public String getUrls() {
        return urls;
    }

    public void setUrls(String urls) {
        this.urls = urls;
    }

    public java.util.Date getCreated() {
        return created;
    }

    public void setCreated(java.util.Date created) {
        this.created = created;
    }

    public java.util.Date getModified() {
        return modified;
    }

    public void setModified(java.util.Date modified) {
        this.modified = modified;
    }

    public java.util.Date getUpdated() {
        return updated;
    }

    public void setUpdated(java.util.Date updated) {
        this.updated = updated;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public EffectInfo getInfo() {
        // Keyed on the id it was loaded for, as in GeoTagLink.getEffect; a missing info stays
        // null until one is set.
        Long __key = this.id;
        // Example: with id 5, this loads EffectInfo 5 and records key 5. After setId(7) the keys
        // differ, so the next call loads EffectInfo 7.
        if (info__resolvedKey == null || !info__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EffectInfoDao targetDao = daoSession.getEffectInfoDao();
            EffectInfo infoNew = targetDao.load(__key);
            // Only the assignment is locked. Two threads may both run the load, and whichever
            // stores last wins.
            synchronized (this) {
                info = infoNew;
                info__resolvedKey = __key;
            }
        }
        return info;
    }

    public void setInfo(EffectInfo info) {
        synchronized (this) {
            this.info = info;
            // Recorded against this entity's id, not info's, so getInfo returns info exactly as
            // given, with no reload, until the id changes.
            info__resolvedKey = id;
        }
    }

    public List<Effect> getChildren() {
        // Loaded only once, so rows added to or moved in the table afterwards are not seen by this
        // list.
        if (children == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EffectDao targetDao = daoSession.getEffectDao();
            // Returns every EFFECT row whose PARENTID equals this id.
            List<Effect> childrenNew = targetDao._queryEffect_Children(id);
            synchronized (this) {
                // Checked again under the lock, so a list that another thread stored first is kept
                // and this one is dropped.
                if(children == null) {
                    children = childrenNew;
                }
            }
        }
        return children;
    }

    public void delete() {
        // myDao is set only through __setDaoSession, so an Effect built by hand must be attached
        // by EffectDao before delete works.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Overwrites every field with the stored row via EffectDao.readEntity(cursor, entity,
        // offset).
        myDao.refresh(this);
    }

}
