/*
 * Row object for EFFECT_INFO holding an effect's text and two image blobs. It has no relations of
 * its own. EffectInfoDao sets myDao when it attaches the entity, and delete, update and refresh go
 * through that DAO, throwing DaoException until it is set.
 */
package jp.drarino.DrarinoCamera;

import de.greenrobot.dao.DaoException;

/**
 * Details of the Effect with the same id: its comment, large thumbnail and frontispiece.
 */
public class EffectInfo {

    private Long id;
    private String comment;
    private byte[] thumbnail2;
    private byte[] frontispiece;

    /**
     * Set only through __setDaoSession, so it is null for instances built with either constructor.
     */
    private transient EffectInfoDao myDao;

    public EffectInfo(Long id) {
        this.id = id;
    }

    public EffectInfo(Long id, String comment, byte[] thumbnail2, byte[] frontispiece) {
        this.id = id;
        this.comment = comment;
        this.thumbnail2 = thumbnail2;
        this.frontispiece = frontispiece;
    }

    public void __setDaoSession(DaoSession daoSession) {
        // Only the DAO is kept, not the session; passing null clears it.
        myDao = daoSession != null ? daoSession.getEffectInfoDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public byte[] getThumbnail2() {
        return thumbnail2;
    }

    public void setThumbnail2(byte[] thumbnail2) {
        this.thumbnail2 = thumbnail2;
    }

    public byte[] getFrontispiece() {
        return frontispiece;
    }

    public void setFrontispiece(byte[] frontispiece) {
        this.frontispiece = frontispiece;
    }

    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    public void update() {
        // Throws here for an instance built by hand until EffectInfoDao has attached it.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
