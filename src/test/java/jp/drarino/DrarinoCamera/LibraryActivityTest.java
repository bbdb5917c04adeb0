package jp.drarino.DrarinoCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.support.v4.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.Host;

/**
 * The photo library grid: its order, its thumbnails, opening the editor, and closing its cursor.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.install();
	}

	/** Enters a 400x300 photo, coloured in its top half and black below, with its orientation and time. */
	long photo(int color, int ori, long modified) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(color);
		new Canvas(bmp).drawRect(0, 0, 400, 150, paint);
		// Each colour gets its own file, so photos don't overwrite one another.
		File file = TestSupport.jpegFile(new File(context.getExternalFilesDir(null), color + ".jpg"), bmp);
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Media.DATA, file.getPath());
		values.put(Media.ORIENTATION, ori);
		Uri uri = cr.insert(Media.EXTERNAL_CONTENT_URI, values);
		// Rows entered in the same second tie on their time: set it apart.
		values = new ContentValues();
		values.put(Media.DATE_MODIFIED, modified);
		cr.update(uri, values, null, null);
		// The media row id, which the grid uses as the item id.
		return ContentUris.parseId(uri);
	}

	static Bitmap shown(ImageView view) {
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Asserts the colour at x, y of a picture as it was before being turned by ori (square pictures). */
	static void assertColor(int expected, Bitmap bmp, int ori, float x, float y) {
		float[] p = {x, y};
		Matrix m = new Matrix();
		// Turning about the centre keeps a square picture within its bounds; other shapes would
		// map points outside.
		m.setRotate(ori, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
		m.mapPoints(p);
		// The mask keeps alpha and the top two bits of each channel, so small shifts from JPEG and
		// scaling still compare equal.
		assertEquals(expected & 0xffc0c0c0, bmp.getPixel((int) p[0], (int) p[1]) & 0xffc0c0c0);
	}

	@Test
	public void listsNewestFirstWithThumbnailsAndTapOpensEditor() throws Exception {
		long[] ids = {photo(Color.RED, 0, 1000), photo(Color.GREEN, 90, 1010), photo(Color.BLUE, 180, 1005)};
		// Newest first: 1010 (green), 1005 (blue), 1000 (red).
		long[] order = {ids[1], ids[2], ids[0]};
		int[] colors = {Color.GREEN, Color.BLUE, Color.RED};
		int[] oris = {90, 180, 0};
		ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		LibraryActivity library = controller.get();
		GridView grid = library.gridView;
		// Thumbnails load after the rows appear, so wait until all three are set.
		TestSupport.await(() -> grid.getChildCount() == 3 && shown((ImageView) grid.getChildAt(0)) != null
				&& shown((ImageView) grid.getChildAt(1)) != null && shown((ImageView) grid.getChildAt(2)) != null);
		for (int i = 0; i < 3; i++) {
			assertEquals(order[i], grid.getItemIdAtPosition(i));
			// The thumbnail is a square from the photo's middle, turned by its orientation.
			Bitmap thumb = shown((ImageView) grid.getChildAt(i));
			int w = thumb.getWidth();
			assertEquals(w, thumb.getHeight());
			// The thumbnail is the 300x300 middle of the 400x300 photo; w/10 falls in the coloured
			// top half and 9w/10 in the black bottom half.
			assertColor(colors[i], thumb, oris[i], w / 2, w / 10);
			assertColor(Color.BLACK, thumb, oris[i], w / 2, w * 9 / 10);
		}

		// Row 0 is the green photo, turned 90.
		grid.performItemClick(grid.getChildAt(0), 0, order[0]);
		Intent next = shadowOf(library).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ids[1], next.getLongExtra("id", 0));
		assertEquals(90, next.getIntExtra("orientation", -1));
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, next).setup().get();
		// The photo holds no plate: detection ends with the guide message.
		TestSupport.await(() -> editor.guideMsg != null);
		Bitmap image = ((EditorView) editor.findViewById(R.id.editor)).buildImage();
		// Turned a quarter, the 400x300 photo becomes 300 wide.
		assertEquals(300, image.getWidth());
		// Turned a quarter right: the top half is now the right half.
		assertColor(Color.GREEN, image, 0, 270, 200);
		assertColor(Color.BLACK, image, 0, 30, 200);

		// Leaving the library closes its list of photos.
		Cursor photos = ((CursorAdapter) grid.getAdapter()).getCursor();
		controller.pause().stop().destroy();
		assertTrue(photos.isClosed());
	}
}
