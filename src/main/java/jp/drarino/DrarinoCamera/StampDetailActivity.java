/*
 * Shows one stamp, looked up by the long "id" extra: its name as the action-bar title, its
 * comment, a thumbnail, a download button and one link button per tagged URL. The screen is
 * redrawn through update() whenever the gallery data manager's update state changes. onResume
 * registers the listener and calls onGalleryDataUpdated once, and onPause unregisters it.
 * Downloading runs on a background thread through the data manager.
 */
package jp.drarino.DrarinoCamera;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StampDetailActivity extends Activity implements GalleryDataManager.UpdateListener {
	/**
	 * Last update state drawn; the -1 start makes the first onGalleryDataUpdated after onResume
	 * redraw, unless the manager itself reports -1.
	 */
	int dataState = -1;
	GalleryDataManager dataManager;
	Handler handler = new Handler();
	long stampId;
	static final int LINKRESIDS[] = {R.id.web, R.id.fb, R.id.tw, R.id.yt, R.id.ig, R.id.lk};
	/**
	 * Parallel to LINKRESIDS: a URL starting with LINKTAGS[n] is shown on the button
	 * LINKRESIDS[n].
	 */
	static final String LINKTAGS[] = {"W:","F:","T:","Y:","I:","U:"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stamp_detail);
		dataManager = ((AutomocamApp)getApplication()).getDataManager();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		stampId = getIntent().getLongExtra("id", -1);
		Log.d("stamp", "" + stampId);
		dataState = -1;
	}

	@Override
	public void onPause() {
		dataManager.unregisterUpdateListener(this);
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		dataManager.registerUpdateListener(this);
		onGalleryDataUpdated();
	}
	@Override
	public void onGalleryDataStartUpdate() {
	}
	@Override
	public void onGalleryDataUpdated() {
		// The state is checked before posting and again on the handler's thread, so several
		// notices for one state change cause a single update(), run on the thread that created the
		// handler.
		if (dataManager.getUpdateState() != dataState)
			handler.post(new Runnable() {
				@Override
				public void run() {
					int state = dataManager.getUpdateState();
					if (state != dataState) {
						dataState = state;
						update();
					}
				}});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_stamp_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval;
		final int id = item.getItemId();
		switch (id) {
		case android.R.id.home: finish();
		retval = true; break;
		case R.id.action_favorite: startActivity(new Intent(this, StampFavListActivity.class)); retval = true; break;
		default: retval = super.onOptionsItemSelected(item); break;
		}
		return retval;
	}
	
	void update() {
		DaoSession daoSession = ((AutomocamApp) getApplication()).getDaoSession();
	
		EffectDao stampDao = daoSession.getEffectDao();
	
		final Effect stamp = stampDao.load(stampId);
		String name = stamp.getName();
		String comments = stamp.getInfo().getComment();
		ActionBar bar = getActionBar();
		bar.setTitle(name);
		TextView tv = (TextView)findViewById(R.id.stamp_content);
		tv.setText(comments);
		ImageView iv = (ImageView)findViewById(R.id.imageView);
		InputStream is = null;
		// The info record's second thumbnail takes precedence and the effect's own thumbnail is
		// the fallback; an undecodable image leaves the view as it was.
		if (stamp.getInfo().getThumbnail2()!=null) {
			is = new ByteArrayInputStream(stamp.getInfo().getThumbnail2());
		} else if (stamp.getThumbnail() != null) {
			is = new ByteArrayInputStream(stamp.getThumbnail());
		}
		if (is!=null) {
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if (bitmap!=null)
				iv.setImageBitmap(bitmap);
		}
		final Button btn = (Button)findViewById(R.id.download);
		// A positive favorite value marks the stamp as downloaded; the button only changes when a
		// later state change runs update() again.
		if (stamp.getFavorite() > 0) {
			btn.setOnClickListener(null);
			btn.setText(R.string.downloaded);
			btn.setEnabled(false);
		} else {
			btn.setText(R.string.download);
			btn.setEnabled(true);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {
						public void run() {
							// downloadStamp runs off the UI thread, and this listener itself does
							// not touch the button.
							dataManager.downloadStamp(stamp);
						}}).start();
				}});
		}

		// Every link button is hidden first, so a button from an earlier update() does not stay
		// visible once its URL is gone.
		for (int n : LINKRESIDS)
			findViewById(n).setVisibility(View.GONE);
		// タブ区切りのURLを先頭のタグでリンクボタンに割り当てる
		final String urls[] = stamp.getUrls().split("\t");
		for (String item : urls) {
			for (int n = 0; n < LINKTAGS.length; n ++ )
				if (item.startsWith(LINKTAGS[n])) {
					ImageButton lk = (ImageButton)findViewById(LINKRESIDS[n]);
					final String target = item.substring(2);
					lk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri uri = Uri.parse(target);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}});
					lk.setVisibility(View.VISIBLE);
					break;
				}
		}
	}
}
