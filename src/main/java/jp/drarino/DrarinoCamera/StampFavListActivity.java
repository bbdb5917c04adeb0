/*
 * Lists the stamps whose favorite value is positive, ordered by that value descending, in a grid
 * of square cells, and lets the user select and remove them. update() rebuilds the adapter from
 * the database each time while keeping the scroll position. It runs when the data manager's update
 * state changes and whenever edit mode is entered or left. In edit mode the checked ids live in
 * selected, which survives adapter rebuilds, and the remove button passes them to the data
 * manager. The options menu must exist before finishEdit runs, since finishEdit retitles the edit
 * item.
 */
package jp.drarino.DrarinoCamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageButton;

import java.util.HashSet;
import java.util.List;

public class StampFavListActivity extends Activity implements GalleryDataManager.UpdateListener {
	GalleryDataManager dataManager;
	Handler handler = new Handler();
	int dataState = -1;
	Menu menu;
	GridView gridView;

	DaoSession daoSession;
	/**
	 * Ids of stamps checked in edit mode; it is emptied as a whole only when edit mode starts.
	 */
	HashSet<Long> selected;
	boolean editing = false;
	Button remove;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stamp_favlist);
		dataManager = ((AutomocamApp)getApplication()).getDataManager();
		daoSession = ((AutomocamApp) getApplication()).getDaoSession();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		selected = new HashSet<>();
		gridView = (GridView)findViewById(R.id.gridView);
		remove = (Button)findViewById(R.id.remove);
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editing) {
					// Removal is skipped for an empty selection, but edit mode ends either way.
					if (!selected.isEmpty())
						dataManager.removeStamps(selected);
					finishEdit();
				}
			}
		});
		dataState = -1;
	}
	void update() {
		Point point = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		display.getSize(point);
		int dpi = getResources().getDisplayMetrics().densityDpi;
		// Columns are about three quarters of an inch wide, and cells leave a gap of dpi/80
		// pixels. For a 1080-pixel-wide screen at 480 dpi: round(1080 / 360) = 3 columns, and
		// (1080 + 6) / 3 - 6 = 356-pixel cells, so three cells and two 6-pixel gaps fill exactly
		// 1080.
		final int numColumns = Math.round(point.x / (dpi * 0.75f));
		final int cellwidth = (point.x + dpi / 80) / numColumns - dpi / 80;

		EffectDao stampDao = daoSession.getEffectDao();
		List<Effect> effects = stampDao.queryBuilder().where(EffectDao.Properties.Favorite.gt(0)).orderDesc(EffectDao.Properties.Favorite).list();
		StampAdapter adapter = new StampAdapter(this, effects, cellwidth, R.layout.stamp_favlist_item) {
					@Override
					protected void arrangeView(final Effect item, View convertView, ImageButton btn) {
						btn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								if (editing) {
									// In edit mode a tap on the image toggles the cell by clicking
									// its checkbox, found through the button's parent.
									View panel = (View)view.getParent();
									CheckedTextView cb = (CheckedTextView)panel.findViewById(R.id.check);
									cb.callOnClick();
								} else {
									Intent intent = new Intent(getContext(), StampDetailActivity.class);
									intent.putExtra("id", item.getId());
									startActivity(intent);
								}
							}});
						CheckedTextView c = (CheckedTextView)convertView.findViewById(R.id.check);
						if (editing) {
							c.setVisibility(View.VISIBLE);
							// Check state is restored from selected, because cells are rebuilt on
							// every update() and recycled while scrolling.
							c.setChecked(selected.contains(item.getId()));
							c.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									CheckedTextView cb = (CheckedTextView)v;
									Long id = item.getId();
									if (selected.contains(id)) {
										selected.remove(id);
										cb.setChecked(false);
									} else {
										selected.add(id);
										cb.setChecked(true);
									}
									// Remove stays enabled only while at least one stamp is
									// selected.
									remove.setEnabled(!selected.isEmpty());
								}});
						} else {
							c.setVisibility(View.GONE);
						}
					}
		};
		// The first visible position is captured before the new adapter resets the grid, and
		// restored afterwards.
		final int p = gridView.getFirstVisiblePosition();
		gridView.setNumColumns(numColumns);
		gridView.setAdapter(adapter);
		gridView.setSelection(p);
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
		getMenuInflater().inflate(R.menu.menu_stamp_favlist, menu);
		this.menu = menu;
		return true;
	}

	void finishEdit() {
		editing = false;
		findViewById(R.id.panel).setVisibility(View.GONE);
		menu.findItem(R.id.action_edit).setTitle(R.string.action_edit);
		update();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval;
		final int id = item.getItemId();
		switch (id) {
		case android.R.id.home: finish();
		retval = true; break;
		case R.id.action_edit:
			if (!editing) {
				selected.clear();
				// Entering edit mode starts with an empty selection, so remove stays disabled
				// until a cell is checked.
				remove.setEnabled(false);
				editing = true;
				findViewById(R.id.panel).setVisibility(View.VISIBLE);
				item.setTitle(R.string.action_cancel);
				update();
			} else {
				finishEdit();
			}
			retval = true;
			break;
		default: retval = super.onOptionsItemSelected(item); break;
		}
		return retval;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval;
		switch (keyCode) {
		// While editing, Back leaves edit mode instead of closing the screen.
		case KeyEvent.KEYCODE_BACK:
			if (editing) {
				finishEdit();
				retval = true;
			} else
				retval = super.onKeyDown(keyCode, event);
			break;
		default:
		retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}
}
