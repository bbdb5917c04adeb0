/*
 * Creates the database helper once when the app process starts, then builds the gallery data
 * manager from its DAO session; the getters hand out both.
 */
package jp.drarino.DrarinoCamera;

import android.app.Application;

public class AutomocamApp extends Application {

	private DBOpenHelper dbHelper;
	private GalleryDataManager dataManager;

	@Override
	public void onCreate() {
		super.onCreate();
		dbHelper = new DBOpenHelper(this, null);
		dataManager = new GalleryDataManager(this, getDaoSession());
	}

    public DaoSession getDaoSession() {
		return dbHelper.getDaoSession();
	}
    
    public GalleryDataManager getDataManager() {
    	return dataManager;
    }
}
