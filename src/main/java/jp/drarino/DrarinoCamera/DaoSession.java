/*
 * Wraps one SQLiteDatabase and one DAO for each of six entity types, built from per-type configs
 * the caller passes in. The constructor clones each config and gives the copy an identity scope of
 * the requested type. It then creates the DAO on that copy and registers it under its entity
 * class, so the base session can route its generic calls. clear() empties every identity scope,
 * dropping the cached entity objects.
 */
package jp.drarino.DrarinoCamera;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig effectDaoConfig;
    private final DaoConfig effectInfoDaoConfig;
    private final DaoConfig geoTagDaoConfig;
    private final DaoConfig geoTagLinkDaoConfig;
    private final DaoConfig queueDaoConfig;
    private final DaoConfig statisticsDaoConfig;

    private final EffectDao effectDao;
    private final EffectInfoDao effectInfoDao;
    private final GeoTagDao geoTagDao;
    private final GeoTagLinkDao geoTagLinkDao;
    private final QueueDao queueDao;
    private final StatisticsDao statisticsDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the caller's map entries untouched, so each session owns its identity
        // scopes. If the map has no entry for a DAO class, get returns null and the clone call
        // throws.
        effectDaoConfig = daoConfigMap.get(EffectDao.class).clone();
        effectDaoConfig.initIdentityScope(type);

        effectInfoDaoConfig = daoConfigMap.get(EffectInfoDao.class).clone();
        effectInfoDaoConfig.initIdentityScope(type);

        geoTagDaoConfig = daoConfigMap.get(GeoTagDao.class).clone();
        geoTagDaoConfig.initIdentityScope(type);

        geoTagLinkDaoConfig = daoConfigMap.get(GeoTagLinkDao.class).clone();
        geoTagLinkDaoConfig.initIdentityScope(type);

        queueDaoConfig = daoConfigMap.get(QueueDao.class).clone();
        queueDaoConfig.initIdentityScope(type);

        statisticsDaoConfig = daoConfigMap.get(StatisticsDao.class).clone();
        statisticsDaoConfig.initIdentityScope(type);

        // Each DAO gets its cloned, scoped config plus a back-reference to this session.
        effectDao = new EffectDao(effectDaoConfig, this);
        effectInfoDao = new EffectInfoDao(effectInfoDaoConfig, this);
        geoTagDao = new GeoTagDao(geoTagDaoConfig, this);
        geoTagLinkDao = new GeoTagLinkDao(geoTagLinkDaoConfig, this);
        queueDao = new QueueDao(queueDaoConfig, this);
        statisticsDao = new StatisticsDao(statisticsDaoConfig, this);

        // Registration maps each entity class to its DAO, which lets the base session's generic
        // insert, load and delete methods find the right DAO.
        registerDao(Effect.class, effectDao);
        registerDao(EffectInfo.class, effectInfoDao);
        registerDao(GeoTag.class, geoTagDao);
        registerDao(GeoTagLink.class, geoTagLinkDao);
        registerDao(Queue.class, queueDao);
        registerDao(Statistics.class, statisticsDao);
    }
    
    /**
     * Only the in-memory identity caches are cleared; rows in the database are not touched.
     */
    public void clear() {
        effectDaoConfig.getIdentityScope().clear();
        effectInfoDaoConfig.getIdentityScope().clear();
        geoTagDaoConfig.getIdentityScope().clear();
        geoTagLinkDaoConfig.getIdentityScope().clear();
        queueDaoConfig.getIdentityScope().clear();
        statisticsDaoConfig.getIdentityScope().clear();
    }

    public EffectDao getEffectDao() {
        return effectDao;
    }

    public EffectInfoDao getEffectInfoDao() {
        return effectInfoDao;
    }

    public GeoTagDao getGeoTagDao() {
        return geoTagDao;
    }

    public GeoTagLinkDao getGeoTagLinkDao() {
        return geoTagLinkDao;
    }

    public QueueDao getQueueDao() {
        return queueDao;
    }

    public StatisticsDao getStatisticsDao() {
        return statisticsDao;
    }

}
