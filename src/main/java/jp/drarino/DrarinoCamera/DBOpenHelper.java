/*
 * Creates the SQLite schema on first open through the six DAOs' static createTable methods, and
 * lazily builds a single greenDAO session over one writable connection. getDaoSession is the entry
 * point. Its first call opens the database, which runs onCreate if the file is new, and wraps the
 * connection in one DaoConfig per DAO. Later calls return the cached session.
 */
package jp.drarino.DrarinoCamera;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the app's database, creates its six tables, and holds the one DaoSession every screen
 * and the data manager share.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Null until the first getDaoSession call, then cached for the life of this helper.
	 */
	private DaoSession daoSession;

	public DBOpenHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		// The version is fixed at 1, so a new file goes through onCreate and onUpgrade is not
		// reached for a database made by this class.
		super(context, "drarino.db", factory, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Plain CREATE TABLE without IF NOT EXISTS. This works because onCreate runs only right
		// after the file is created, when none of these tables exist; running it again on the same
		// database would throw an SQL error.
		EffectDao.createTable(db, false);
		EffectInfoDao.createTable(db, false);
		GeoTagDao.createTable(db, false);
		GeoTagLinkDao.createTable(db, false);
		QueueDao.createTable(db, false);
		StatisticsDao.createTable(db, false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public DaoSession getDaoSession() {
		if (daoSession == null) {
			SQLiteDatabase db = getWritableDatabase();
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configs = new HashMap<Class<? extends AbstractDao<?, ?>>, DaoConfig>();
			configs.put(EffectDao.class, new DaoConfig(db, EffectDao.class));
			configs.put(EffectInfoDao.class, new DaoConfig(db, EffectInfoDao.class));
			configs.put(GeoTagDao.class, new DaoConfig(db, GeoTagDao.class));
			configs.put(GeoTagLinkDao.class, new DaoConfig(db, GeoTagLinkDao.class));
			configs.put(QueueDao.class, new DaoConfig(db, QueueDao.class));
			configs.put(StatisticsDao.class, new DaoConfig(db, StatisticsDao.class));
			// With the Session identity scope, loading the same key twice through this session
			// returns the same cached object, so a change made through one reference is seen by
			// every holder.
			daoSession = new DaoSession(db, IdentityScopeType.Session, configs);
		}
		return daoSession;
	}
}
