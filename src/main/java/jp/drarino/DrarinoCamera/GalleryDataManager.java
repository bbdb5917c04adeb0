/*
 * Keeps a local database of stamp effects in step with a server list and manages which stamps are
 * downloaded as favorites. update runs on a new thread. It fetches a JSON stamp list, which is
 * incremental through the newest stored modified time unless forced. It then deletes, creates or
 * refreshes Effect and EffectInfo rows, fetching images through getImages and getFile, and retries
 * images flagged as broken. downloadStamp and removeStamps save or delete stamp files under the
 * app files directory and set the favorite order. Each of these ends by raising updateState and
 * notifying registered UpdateListeners, while updateLock and progress let callers poll a running
 * sync.
 */
package jp.drarino.DrarinoCamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.greenrobot.dao.query.WhereCondition;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class GalleryDataManager {
	/**
	 * update overwrites only the low byte of an Effect's limitation from the server and keeps the
	 * bits from 0x100 up. The two locked flags therefore come from the server, while
	 * FXLIMIT_UNLOCKED survives every sync.
	 */
	public static final int FXLIMIT_PASS_LOCKED		= 0x1;
	public static final int FXLIMIT_GEO_LOCKED		= 0x2;
	public static final int FXLIMIT_UNLOCKED		= 0x100;
	/**
	 * Type layout: the low byte is set to 1 by update, 0x100 to 0x800 and 0x8000 are flags, and
	 * bits 16 to 18 hold the format taken from the server's stamptype shifted left by 16. For
	 * example, stamptype 2 gives 0x20000, which is FXTYPE_FORMAT_PNG.
	 */
	public static final int FXTYPE_TYPE_MASK		= 0x00ff;
	public static final int FXTYPE_FORMAT_MASK		= 0x70000;		// format
	public static final int FXTYPE_FORMAT_SVG		= 0x10000;
	public static final int FXTYPE_FORMAT_PNG		= 0x20000;
	public static final int FXTYPE_FRONTISPIECE		= 0x08000;

	/**
	 * Set whenever an image download fails; non-forced syncs clear it and retry that effect's
	 * images.
	 */
	public static final int FXTYPE_BROKENIMAGE		= 0x100;
	public static final int FXTYPE_SHALLGETIMAGE	= 0x200;
	public static final int FXTYPE_FOLDER			= 0x400;
	public static final int FXTYPE_ANNOUNCE			= 0x800;

	private static final String API_BASEPATH = "https://stamps.example/capi/";

	// callback for update of gallery data
	public interface UpdateListener
	{
	    /**
	     * called on start data updating
		 * 
	     */
		public void onGalleryDataStartUpdate();
		
	    /**
	     * called when data has been updated
		 * 
	     */
		public void onGalleryDataUpdated();
	}

	/**
	 * holds listeners for content updates
	 * 
	 */	
	private final HashSet<UpdateListener> updateListeners = new HashSet<UpdateListener>();

	private DaoSession daoSession;
	private Context context;

	public GalleryDataManager(Context context, DaoSession daoSession)
	{
		this.context = context;
		this.daoSession = daoSession;
	}

	/**
	 * register UpdateListener
	 * 
	 * @param listener update listener
	 */
	public void registerUpdateListener(UpdateListener listener)
	{
		synchronized (updateListeners)
		{
			updateListeners.add(listener);
		}
	}

	/**
	 * unregister UpdateListener
	 * 
	 * @param listener update listener
	 */
	public void unregisterUpdateListener(UpdateListener listener)
	{
		synchronized (updateListeners)
		{
			updateListeners.remove(listener);
		}
	}
	
	/**
	 * The loops hold updateListeners, so a listener registered or unregistered meanwhile waits for
	 * the notification to end.
	 */
	void notifyStartUpdate()
	{
		synchronized (updateListeners)
		{
			for(UpdateListener l : updateListeners)
				l.onGalleryDataStartUpdate();
		}
	}

	void notifyUpdate()
	{
		synchronized (updateListeners)
		{
			for(UpdateListener l : updateListeners)
				l.onGalleryDataUpdated();
		}
	}

	/**
	 * Incremented after each sync, stamp download or favorite removal, so a caller can compare two
	 * readings to see that data changed.
	 */
	private int updateState = 0;
	
	public int getUpdateState()
	{
		return updateState;
	}
	
	/**
	 * Returns null only when the row is missing and create is false. A created Effect has zeroed
	 * fields and, like a created EffectInfo, is only attached to the session; nothing is written
	 * until the caller inserts it, as update does with insertOrReplace.
	 */
	public Effect loadEffect(long id, boolean create)
	{
		Effect effect = daoSession.getEffectDao().load(id);
		if( effect == null )
		{
			if( !create )
				return null;
			effect = new Effect(id);
			daoSession.getEffectDao().attachEntity(effect);
			effect.setCategory((short)0);
			effect.setFavorite(0);
			effect.setLimitation((short)0);
			effect.setPriority(0);
			effect.setType(0);
		}
		if( effect.getInfo() == null )
		{
			EffectInfo info = new EffectInfo(id);
			daoSession.getEffectInfoDao().attachEntity(info);
			effect.setInfo(info);
		}
		return effect;
	}

	/**
	 * Reads until end of stream. The stream is not closed here; getFile closes it.
	 */
	byte[] readAll(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) >= 0)
			bout.write(buffer, 0, len);
		return bout.toByteArray();
	}

	/**
	 * Sends a GET request with identity encoding, so the bytes are the raw file. Any exception,
	 * for example an HTTP error status raised by getInputStream, is logged and yields null, which
	 * getImages records as FXTYPE_BROKENIMAGE.
	 */
	byte[] getFile(String url)
	{
	    byte data[] = null;
		try
		{
		    HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
		    con.setRequestMethod("GET");
		    con.setInstanceFollowRedirects(false);
		    con.setRequestProperty("Connection", "Keep-Alive");
		    con.setRequestProperty("Accept-Encoding", "identity");
		    con.connect();
		    InputStream input = con.getInputStream();
		    data = readAll(input);
		    input.close();
	    }
	    catch(Exception ex)
	    {
	    	System.out.println(ex);
	    }
		return data;
	}
	/**
	 * get images for effect from server
	 * 
	 */
	boolean getImages(Effect e, long lastupdate, JsonObject jobj)
	{
		boolean r = false;
		long id = e.getId();

		// thumb90
		{
			long t = 0;
			if(jobj != null)
			{
				JsonElement j = jobj.get("thumb90_t");
				if(j != null)
					t = j.getAsLong();
			}
			if( jobj == null || (e.getThumbnail() == null && t > 0) || t > lastupdate )
			{
				byte[] thumbnail = getFile(API_BASEPATH+"stamps/" + id + "/thumb90.jpg");
				if(thumbnail == null)
				{
			 		e.setType(e.getType() | FXTYPE_BROKENIMAGE);
				}
				else
					e.setThumbnail(thumbnail);

				r = true;
			}
		}
		EffectInfo ei = e.getInfo();

		// thumb300
		{
			long t = 0;
			if(jobj != null)
			{
				JsonElement j = jobj.get("thumb300_t");
				if(j != null)
					t = j.getAsLong();
			}
			if( jobj == null || (ei.getThumbnail2() == null && t > 0) || t > lastupdate )
			{
				byte[] thumbnail = getFile(API_BASEPATH+"stamps/" + id + "/thumb300.jpg");
				if(thumbnail == null)
				{
			 		e.setType(e.getType() | FXTYPE_BROKENIMAGE);
				}
				else
					ei.setThumbnail2(thumbnail);

				r = true;
			}
		}

		// frontispiece
		{
			long t = 0;
			if(jobj != null)
			{
				JsonElement j = jobj.get("front_t");
				if(j != null)
				{
					t = j.getAsLong();

					if(t > 0)
						e.setType(e.getType() | FXTYPE_FRONTISPIECE);
					else
					{
						e.setType(e.getType() & ~FXTYPE_FRONTISPIECE);
						if(ei.getFrontispiece() != null)
						{
							ei.setFrontispiece(null);
							r = true;
						}
					}
				}
			}
			if( (e.getType() & FXTYPE_FRONTISPIECE) != 0 && (jobj == null || (ei.getFrontispiece() == null && t > 0) || t > lastupdate) )
			{
				byte[] frontispiece = getFile(API_BASEPATH+"stamps/" + id + "/frontispiece.jpg");
				if(frontispiece == null)
				{
			 		e.setType(e.getType() | FXTYPE_BROKENIMAGE);
				}
				else
					ei.setFrontispiece(frontispiece);

				r = true;
			}
		}
		return r;
	}

	/**
	 * Held for a whole sync. updateForce records whether the running or waiting sync was forced,
	 * and progress is meaningful only while the lock is held.
	 */
	final ReentrantLock updateLock = new ReentrantLock();
	boolean updateForce = false;
	volatile float progress = 0;
	
	public float getUpdateProgress()
	{
		// Returns -1 when no sync holds the lock, otherwise a fraction from 0 up to but not
		// including 1.
		return updateLock.isLocked() ? progress : -1;
	}

	public void checkUpdate()
	{
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Syncs only if more than two hours (2 × 3600000 ms) have passed since the start of the
		// last recorded sync.
		if(System.currentTimeMillis() > settings.getLong("galleryUpdated", 0) + 2 * 3600000)
			update(false);
	}

	public void update(final boolean force)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// While a sync runs, non-forced requests are dropped. The first forced request
				// marks updateForce and then waits on the lock, and any later forced request is
				// dropped.
				if( updateLock.isLocked() )
				{
					// while an update is running, only a first forced request waits for it
					if( !force || updateForce )
						return;
					updateForce = force;
				}
				updateLock.lock();
				updateForce = force;
				progress = 0;
				long updateStarted = System.currentTimeMillis();
				notifyStartUpdate();
				try
				{
				    String ver = context.getResources().getString(R.string.app_ver);
				    String param = "";
					// Unless forced, the newest stored modified time in seconds is sent as t so
					// the server can limit the list. A forced sync or an empty table sends no t.
					long mod = getLastModified();
					if(!force && mod > 0)
						param += "&t=" + mod;
				    HttpURLConnection con = (HttpURLConnection)new URL(API_BASEPATH+"stamp.php?v=" + ver + "&u=" + param).openConnection();
				    con.setRequestMethod("GET");
				    con.setInstanceFollowRedirects(false);
				    con.setRequestProperty("Connection", "Keep-Alive");
				    con.connect();
				    InputStreamReader reader = new InputStreamReader(con.getInputStream());
				    JsonObject jobj = new JsonParser().parse(reader).getAsJsonObject();
				    reader.close();
				    int res = jobj.get("result").getAsInt();
				    if( res <= 0 )
				    {
				    	Log.d("HTTP", "result: "+res);
				    	// Ends as a failed sync: finally releases the lock, and the timestamp and
				    	// listeners below are still updated.
				    	throw new IOException("result: "+res);
				    }
				    JsonArray stamps = jobj.getAsJsonArray("stamps");

				    EffectDao effectDao = daoSession.getEffectDao();
				    EffectInfoDao effectInfoDao = daoSession.getEffectInfoDao();

				    // stamp loop
				    for(int i=0; i<stamps.size(); i++)
				    {
				    	// Fraction of stamps handled so far, for example 3 of 10 gives 0.3.
				    	progress = (float)i / stamps.size();
				    	JsonObject stamp = stamps.get(i).getAsJsonObject();
				    	Log.d("HTTP", stamp.get("name").getAsString());

				    	long id = stamp.get("id").getAsLong();
				    	if(id <= 0)
				    		continue;

				    	// Status 0 removes the stamp locally, except that favorites (favorite > 0)
				    	// are kept so their downloaded files stay usable.
				    	if(stamp.get("status").getAsInt() == 0)
				    	{
				    		// delete
				    		Effect e = loadEffect(id, false);
				    		// effect that is not stored on local
				    		if( e == null )
				    			continue;
				    		if( e.getFavorite() == 0 )
				    		{
				    			effectDao.deleteByKey(id);
					    		effectInfoDao.deleteByKey(id);
				    		}
				    	}
				    	else
				    	{
				    		// create/update
				    		Effect e = loadEffect(id, true);
				    		// Time in seconds of this stamp's last local sync, or 0 for a new
				    		// effect, so getImages refetches any image whose server time is newer.
				    		long lastupdate = ( e.getUpdated() == null ? 0 : e.getUpdated().getTime() / 1000 );
				    		e.setName(stamp.get("name").getAsString());
				    		// Clears the type byte, format, frontispiece, announce, folder and
				    		// broken bits, keeps all other bits, sets the low byte to 1 and adds
				    		// the format. For example, an old value of 0x10301 with stamptype 2
				    		// keeps 0x200 and becomes 0x20201.
				    		int type = (e.getType() & ~(FXTYPE_FORMAT_MASK|FXTYPE_FRONTISPIECE|FXTYPE_ANNOUNCE|FXTYPE_FOLDER|FXTYPE_BROKENIMAGE|FXTYPE_TYPE_MASK)) | 1 | ((stamp.get("stamptype").getAsInt() << 16) & FXTYPE_FORMAT_MASK);
				    		switch(stamp.get("type").getAsInt())
				    		{
				    		case 1: type|=FXTYPE_FOLDER; break;
				    		case 2: type|=FXTYPE_ANNOUNCE; break;
				    		}
				    		e.setType(type);
				    		e.setParentid(stamp.get("parent").getAsLong());
				    		e.setPriority(stamp.get("priority").getAsInt());
				    		e.setCategory((short)stamp.get("category").getAsInt());
				    		// The local high byte is kept and the server value fills the low byte:
				    		// a local 0x0100 with server value 2 gives 0x0102.
				    		e.setLimitation((short)((e.getLimitation() & 0xff00) | stamp.get("limitation").getAsInt()));
				    		e.setUrls(stamp.get("urls").getAsString());
				    		// Server times are in seconds and Date needs milliseconds.
				    		e.setCreated(new Date(stamp.get("created").getAsLong() * 1000));
				    		e.setModified(new Date(stamp.get("modified").getAsLong() * 1000));
				    		e.getInfo().setComment(stamp.get("comments").getAsString());

				    		// when create stampitem or updating stampitem, and then get image
				    		getImages(e, lastupdate, stamp);
				    		// Stamped after getImages, so the next sync compares server image
				    		// times against this moment.
				    		e.setUpdated(new Date());

				    		effectDao.insertOrReplace(e);
				    		effectInfoDao.insertOrReplace(e.getInfo());
				    	}
				    }
				    
					if( !force )
					{
						// retry images of effects marked as broken
						List<Effect> effectlist =  daoSession.getEffectDao().queryBuilder()
					    		.where(new WhereCondition.StringCondition("(type&"+FXTYPE_BROKENIMAGE+")<>0"))
					    		.list();
						for( Effect e : effectlist )
						{
				    		// The flag is cleared first, so it stays cleared only if every
				    		// download succeeds. A null jobj makes getImages refetch both
				    		// thumbnails and, when flagged, the frontispiece.
				    		e.setType(e.getType() & ~FXTYPE_BROKENIMAGE);
				    		getImages(e, 0, null);
				    		e.update();
				    		// The info goes through insertOrReplace because its row may not exist
				    		// yet.
				    		effectInfoDao.insertOrReplace(e.getInfo());
						}
					}
				}
			    catch(Exception ex)
			    {
			    	System.out.println(ex);
			    }
			    finally
			    {
			    	updateLock.unlock();
			    }
				updateState++;

		        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		        // Stores the time the sync started, not when it ended, so checkUpdate's two-hour
		        // window counts from the start.
		        settings.edit().putLong("galleryUpdated", updateStarted).commit();

		    	notifyUpdate();
			}
		}).start();
	}

	/**
	 * get last modified time
	 */
	long getLastModified()
	{
		EffectDao effectDao = daoSession.getEffectDao();
		List<Effect> res =  effectDao.queryBuilder()
	    		.orderDesc(EffectDao.Properties.Modified)
	    		.limit(1)
	    		.list();
		return res.size() == 0 ? 0 : res.get(0).getModified().getTime() / 1000;
	}

	/**
	 * get highest favorite order
	 */
	int getMaxFavorite()
	{
		EffectDao effectDao = daoSession.getEffectDao();
		List<Effect> res =  effectDao.queryBuilder()
	    		.orderDesc(EffectDao.Properties.Favorite)
	    		.limit(1)
	    		.list();
		return res.size() == 0 ? 0 : res.get(0).getFavorite();
	}

	/**
	 * Only effects with favorite above 0, highest order and so most recently downloaded first.
	 */
	List<Effect> getFavorites()
	{
		EffectDao effectDao = daoSession.getEffectDao();
		List<Effect> res =  effectDao.queryBuilder()
	    		.where(EffectDao.Properties.Favorite.gt(0))
	    		.orderDesc(EffectDao.Properties.Favorite)
	    		.list();
		return res;
	}

	public String getStampImagePath(Effect e)
	{
		// The extension is .svg only when the SVG format bit is set, and .png for any other
		// format. downloadStamp and removeStamps build the same name.
		return context.getFilesDir().getAbsolutePath() + "/stamps/" + e.getId() + ( (e.getType()&FXTYPE_FORMAT_SVG) == 0 ? ".png" : ".svg");
	}

	/**
	 * download stamp content from server and add it to favorites
	 * 
	 */
	boolean downloadStamp(Effect e)
	{
		try
		{
			// create stamps dir if needed
			File strage = new File(context.getFilesDir().getAbsolutePath() + "/stamps");
			strage.mkdir();

			long id = e.getId();
			String ext = ( (e.getType()&FXTYPE_FORMAT_SVG) == 0 ? ".png" : ".svg");
			int count;
			
		    String ver = context.getResources().getString(R.string.app_ver);

			// download stamp content
			URL url = new URL(API_BASEPATH+"stamps/" + id + "/stamp" + ext + "?v=" + ver + "&u=");
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
		    con.setRequestMethod("GET");
		    con.setInstanceFollowRedirects(false);
		    con.setRequestProperty("Connection", "Keep-Alive");
		    con.setRequestProperty("Accept-Encoding", "identity");
			con.connect();
		    InputStream input = new BufferedInputStream(con.getInputStream());
			OutputStream output = new FileOutputStream(strage.getAbsolutePath() + "/" + id + ext);
			byte data[] = new byte[1024];
			while ((count = input.read(data)) != -1)
				output.write(data, 0, count);
			output.flush();
			output.close();
			input.close();

			// update db
			e.setFavorite(getMaxFavorite() + 1);
    		e.update();
			updateState++;

			notifyUpdate();
		}
	    catch(Exception ex)
	    {
	    	System.out.println(ex);
			return false;
	    }
		return true;
	}

	/**
	 * Ids that are not stored or are not favorites are skipped. Each favorite is reset to 0 and
	 * its file deleted. An exception stops the loop, but changes already made are kept and
	 * listeners are still notified once.
	 */
	public void removeStamps(Set<Long> stamps)
	{
		boolean updated = false;
		try
		{
			File strage = new File(context.getFilesDir().getAbsolutePath() + "/stamps");

			for( Long id : stamps )
			{
				Effect e = loadEffect(id, false);
				if( e == null || e.getFavorite() <= 0 )
					continue;

				e.setFavorite(0);
	    		e.update();
	    		updated = true;
	    		
				String ext = ( (e.getType()&FXTYPE_FORMAT_SVG) == 0 ? ".png" : ".svg");
				File file = new File(strage.getAbsolutePath() + "/" + id + ext);
				if(file.isFile())
					file.delete();
			}
		}
	    catch(Exception ex)
	    {
	    	System.out.println(ex);
	    }
	    if(updated)
	    {
			updateState++;
	    	notifyUpdate();
	    }
	}
}
