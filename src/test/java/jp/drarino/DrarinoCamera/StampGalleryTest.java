/*
 * Each test writes a JSON catalog and per-stamp images into a temporary folder, which the server
 * started in setUp is built on. It then runs a sync through the app's data manager and checks the
 * database rows or the gallery screens built from them. A sync is awaited by comparing the
 * manager's update state with the value read before it began. Screens are read through grid and
 * ids, which select a pager page and list the effect ids its adapter holds.
 */
package jp.drarino.DrarinoCamera;

import static jp.drarino.DrarinoCamera.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.Host;
import standin.StampServerStandIn;

/** The stamp gallery, its sublists, detail and download, and the favourites, synced from the stamp server. */
@RunWith(RobolectricTestRunner.class)
public class StampGalleryTest {
	/**
	 * Each stamp's created and modified default to MODIFIED plus its id, so MODIFIED + 9 is later
	 * than the default of every stamp it is given to.
	 */
	static final long MODIFIED = 1700000000;

	@Rule
	public TemporaryFolder catalog = new TemporaryFolder();
	StampServerStandIn server;
	AutomocamApp app;
	GalleryDataManager data;

	@Before
	public void setUp() throws Exception {
		Host.install();
		server = new StampServerStandIn(catalog.getRoot());
		app = (AutomocamApp) RuntimeEnvironment.getApplication();
		data = app.getDataManager();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void galleryShowsItsPagesAndSyncs() throws Exception {
		// Stamps 1, 5 and 6 are all category 3, but 5 has stamptype 1 and 6 is a child of 1, so
		// page 1 lists only stamp 1.
		write(stamp(1, "category", 3, "front_t", 1), stamp(2, "category", 4), stamp(3), stamp(4, "category", 2),
				stamp(5, "category", 3, "stamptype", 1), stamp(6, "category", 3, "parent", 1));
		ActivityController<StampListActivity> controller = Robolectric.buildActivity(StampListActivity.class).setup();
		StampListActivity list = controller.get();
		// pages shown while the sync runs are rebuilt when it ends, after it stamps galleryUpdated
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		await(() -> prefs.contains("galleryUpdated") && page(list, 1).equals(List.of(1L)) && page(list, 2).equals(List.of(2L))
				&& page(list, 3).equals(List.of(4L, 3L)) && page(list, 0).equals(List.of(1L)));
		ImageView cell = (ImageView) grid(list, 0).getChildAt(0).findViewById(R.id.imageButton19);
		// 320 is the frontispiece's width, not the 90 or 300 of the thumbnails, so page 0's cell
		// shows stamp 1's frontispiece.
		assertEquals(320, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
		// turned, the screen is made anew with its pages
		StampListActivity turned = controller.recreate().get();
		await(() -> page(turned, 1).equals(List.of(1L)));

		// 3 and 4 deleted, 4 a favourite; 2 renamed but not modified since, so only a sync without t brings it
		Effect favourite = load(4);
		// Made a favourite before the next catalog deletes it.
		favourite.setFavorite(1);
		favourite.update();
		write(stamp(1, "category", 3, "front_t", 1), stamp(2, "category", 4, "name", "Renamed"), stamp(3, "status", 0, "modified", MODIFIED + 9),
				stamp(4, "category", 2, "status", 0, "modified", MODIFIED + 9));
		// With galleryUpdated gone, the list opened next starts a sync, which the wait sees as a
		// raised update state.
		prefs.edit().remove("galleryUpdated").commit();
		int synced = data.getUpdateState();
		StampListActivity later = Robolectric.buildActivity(StampListActivity.class).setup().get();
		// Stamp 3 leaves page 3 while 4, deleted too but a favourite, stays.
		await(() -> data.getUpdateState() > synced && page(later, 3).equals(List.of(4L)));
		// Still S2: its modified time is the one already stored, so this sync skips it.
		assertEquals("S2", load(2).getName());

		// pull to refresh
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) grid(later, 3).getParent();
		int state = data.getUpdateState();
		pull(refresh);
		await(() -> data.getUpdateState() > state);
		assertEquals("Renamed", load(2).getName());

		// a refused sync ends too, and the spinner stops
		Files.writeString(new File(catalog.getRoot(), "result").toPath(), "0");
		int refused = data.getUpdateState();
		pull(refresh);
		// Both conditions must hold, so a refused sync must still report its end and stop the
		// spinner.
		await(() -> data.getUpdateState() > refused && !refresh.isRefreshing());
	}

	static void pull(View refresh) {
		long now = SystemClock.uptimeMillis();
		// Down near the top, then a 990 px drag downward, far enough for the layout to start a
		// refresh.
		refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 1000, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 1000, 0));
	}

	@Test
	public void sublistShowsChildrenAndTheParentUnlessAFolder() throws Exception {
		// Stamp 6 has type 1 with children 7 and 8; stamp 9 keeps the default type and has child
		// 10.
		write(stamp(6, "category", 3, "type", 1), stamp(7, "parent", 6), stamp(8, "parent", 6), stamp(9, "category", 3), stamp(10, "parent", 9));
		sync();
		StampListActivity list = Robolectric.buildActivity(StampListActivity.class).setup().get();
		await(() -> page(list, 1).equals(List.of(9L, 6L)));
		// Child 1 of page 1 is stamp 6.
		grid(list, 1).getChildAt(1).findViewById(R.id.imageButton19).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(StampSublistActivity.class.getName(), intent.getComponent().getClassName());
		StampSublistActivity folder = Robolectric.buildActivity(StampSublistActivity.class, intent).setup().get();
		// The folder lists only its children, not stamp 6 itself.
		await(() -> ids(folder.gridView).equals(List.of(8L, 7L)));
		// Opened directly by id: a stamp that is not a folder lists its child and then itself.
		StampSublistActivity set = Robolectric.buildActivity(StampSublistActivity.class, new Intent().putExtra("id", 9L)).setup().get();
		await(() -> ids(set.gridView).equals(List.of(10L, 9L)));
		// Child 1 here is stamp 9 itself, and it opens the detail screen rather than another
		// sublist.
		set.gridView.getChildAt(1).findViewById(R.id.imageButton19).performClick();
		assertEquals(StampDetailActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailShowsTheStampAndDownloadsIt() throws Exception {
		// Two tab-separated links, each behind a one-letter prefix.
		write(stamp(1, "urls", "W:https://a.example/\tY:https://y.example/"));
		sync();
		StampDetailActivity detail = Robolectric.buildActivity(StampDetailActivity.class, new Intent().putExtra("id", 1L)).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("S1", detail.getActionBar().getTitle());
		assertEquals("About S1", ((TextView) detail.findViewById(R.id.stamp_content)).getText().toString());
		// 300 is the width of thumb300.jpg.
		assertEquals(300, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
		// The W and Y links make the first and fourth of the six link views visible.
		int[] shown = {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE};
		for (int i = 0; i < shown.length; i++)
			assertEquals(shown[i], detail.findViewById(StampDetailActivity.LINKRESIDS[i]).getVisibility());
		detail.findViewById(R.id.yt).performClick();
		assertEquals("https://y.example/", shadowOf(detail).getNextStartedActivity().getDataString());
		Button download = (Button) detail.findViewById(R.id.download);
		download.performClick();
		await(() -> !download.isEnabled());
		assertEquals("Downloaded", download.getText().toString());
		// The downloaded file must match the catalog's stamp.png byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(catalog.getRoot(), "1/stamp.png").toPath()),
				Files.readAllBytes(new File(app.getFilesDir(), "stamps/1.png").toPath()));
	}

	@Test
	public void favouritesListAndRemove() throws Exception {
		File stamps = new File(app.getFilesDir(), "stamps");
		stamps.mkdirs();
		for (long id = 1; id <= 4; id++) {
			Effect e = new Effect(id);
			// Stamp 2's type carries 0x10000, the bit stamptype 1 gives in the sync test, and its
			// file is the .svg; the others carry 0x20000 and a .png.
			e.setType(id == 2 ? 0x10001 : 0x20001);
			// Favourite ranks 1 to 3 equal the id; stamp 4 has rank 0.
			e.setFavorite(id == 4 ? 0 : (int) id);
			app.getDaoSession().getEffectDao().insert(e);
			app.getDaoSession().getEffectInfoDao().insert(new EffectInfo(id));
			new File(stamps, id + (id == 2 ? ".svg" : ".png")).createNewFile();
		}
		StampFavListActivity fav = Robolectric.buildActivity(StampFavListActivity.class).setup().get();
		// Highest rank first; stamp 4, with rank 0, is absent.
		await(() -> ids(fav.gridView).equals(List.of(3L, 2L, 1L)));
		shadowOf(fav).clickMenuItem(R.id.action_edit);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, fav.findViewById(R.id.panel).getVisibility());
		// Rows 1 and 2 are stamps 2 and 1, which are selected for removal.
		fav.gridView.getChildAt(1).findViewById(R.id.imageButton19).performClick();
		fav.gridView.getChildAt(2).findViewById(R.id.imageButton19).performClick();
		fav.findViewById(R.id.remove).performClick();
		await(() -> ids(fav.gridView).equals(List.of(3L)));
		// Removal clears the rank and deletes the file of either kind, while stamp 3 and its file
		// remain.
		assertEquals(0, (int) load(1).getFavorite());
		assertEquals(0, (int) load(2).getFavorite());
		assertFalse(new File(stamps, "1.png").exists());
		assertFalse(new File(stamps, "2.svg").exists());
		assertTrue(new File(stamps, "3.png").exists());
	}

	@Test
	public void syncRebuildsTypeBitsAndKeepsLocalState() throws Exception {
		Effect local = new Effect(1L);
		local.setType(GalleryDataManager.FXTYPE_SHALLGETIMAGE | GalleryDataManager.FXTYPE_FOLDER);
		local.setLimitation((short) 0x105);
		// A modified time of zero, older than any catalog entry, lets the sync take the entry.
		local.setModified(new Date(0));
		app.getDaoSession().getEffectDao().insert(local);
		write(stamp(1, "type", 2, "limitation", 2, "front_t", 1), stamp(5, "stamptype", 1, "type", 1));
		sync();
		// Stamp 1, stamptype 2, gets 0x20000 where stamp 5, stamptype 1, gets 0x10000.
		assertEquals(0x200 | 0x800 | 0x8000 | 0x20000 | 1, (int) load(1).getType());
		// The 0x100 set locally survives, while the catalog's 2 replaces the 0x05.
		assertEquals(0x102, (int) load(1).getLimitation());
		assertEquals(0x400 | 0x10000 | 1, (int) load(5).getType());
		// Newer than the stored time, with type and front_t back at 0, so the sync takes it.
		write(stamp(1, "modified", MODIFIED + 9));
		sync();
		// 0x800 and 0x8000 are gone, while 0x200, 0x20000 and 1 remain.
		assertEquals(0x200 | 0x20000 | 1, (int) load(1).getType());
		// With front_t at 0 the stored frontispiece is dropped.
		assertNull(load(1).getInfo().getFrontispiece());
	}

	@Test
	public void brokenImageIsFlaggedAndRetried() throws Exception {
		write(stamp(1));
		// Without either thumbnail the sync cannot fetch stamp 1's images.
		new File(catalog.getRoot(), "1/thumb90.jpg").delete();
		new File(catalog.getRoot(), "1/thumb300.jpg").delete();
		sync();
		assertNull(load(1).getThumbnail());
		assertTrue((load(1).getType() & GalleryDataManager.FXTYPE_BROKENIMAGE) != 0);
		// Same entry, same modified time, and the files written again: the sync still fetches the
		// images, so the broken flag alone makes the entry retried.
		write(stamp(1));
		sync();
		assertNotNull(load(1).getThumbnail());
		assertEquals(0, load(1).getType() & GalleryDataManager.FXTYPE_BROKENIMAGE);
		// the large thumbnail is stored too, as the database holds it
		app.getDaoSession().clear();
		assertNotNull(load(1).getInfo().getThumbnail2());
	}

	/** A catalog entry: the defaults, then the given fields, name and value in turn. */
	static JsonObject stamp(long id, Object... fields) {
		// Lenient JSON: %1$d is the id, giving name S<id> and priority id; the second argument
		// gives created and modified alike.
		JsonObject s = JsonParser.parseString(String.format("{id:%d,name:'S%1$d',status:1,stamptype:2,type:0,parent:0,priority:%1$d,category:1,"
				+ "limitation:0,urls:'',created:%d,modified:%2$d,thumb90_t:1,thumb300_t:1,front_t:0,comments:'About S%1$d'}", id, MODIFIED + id)).getAsJsonObject();
		// Each pair replaces the default of that name; the fields must come in pairs.
		for (int i = 0; i < fields.length; i += 2)
			s.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
		return s;
	}

	/** Writes the catalog: stamps.json and each stamp's files. */
	void write(JsonObject... stamps) throws Exception {
		JsonArray all = new JsonArray();
		for (JsonObject s : stamps) {
			all.add(s);
			// Every stamp gets a folder named by its id holding all four images.
			File dir = new File(catalog.getRoot(), s.get("id").getAsString());
			TestSupport.jpegFile(new File(dir, "thumb90.jpg"), Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888));
			TestSupport.jpegFile(new File(dir, "thumb300.jpg"), Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
			TestSupport.jpegFile(new File(dir, "frontispiece.jpg"), Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888));
			TestSupport.jpegFile(new File(dir, "stamp.png"), Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		}
		// stamps.json is replaced whole each call, while folders from earlier calls stay.
		Files.writeString(new File(catalog.getRoot(), "stamps.json").toPath(), all.toString());
	}

	void sync() {
		int state = data.getUpdateState();
		data.update(false);
		// Waits until the update state passes the value read before update was called.
		await(() -> data.getUpdateState() > state);
	}

	Effect load(long id) {
		return app.getDaoSession().getEffectDao().load(id);
	}

	static GridView grid(StampListActivity list, int page) {
		// Switches the page without animation; idling lets its fragment be created.
		list.viewPager.setCurrentItem(page, false);
		ShadowLooper.idleMainLooper();
		// The fragment is found under the tag FragmentPagerAdapter gives a page: the pager's view
		// id and the position.
		return (GridView) list.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(R.id.gridView);
	}

	static List<Long> page(StampListActivity list, int page) {
		return ids(grid(list, page));
	}

	static List<Long> ids(GridView grid) {
		List<Long> ids = new ArrayList<>();
		ListAdapter adapter = grid.getAdapter();
		// An adapter not yet set gives an empty list, so an await simply tries again.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Items are either Effect rows or holders from the front page, each carrying its
			// stamp.
			ids.add(item instanceof Effect ? ((Effect) item).getId() : ((StampListActivity.FrontFragment.Holder) item).stamp.getId());
		}
		return ids;
	}
}
