package jp.drarino.DrarinoCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.Host;
import standin.SurfaceStandIn;

/**
 * The editor's stamp mode on a 320x240 photo shown whole at (0,115) of the 320x470 screen: a red
 * 80x40 stamp starts centred, at (120,100)-(200,140) of the photo.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorStampTest {

	/**
	 * The 80x40 stamp centred on the 320x240 photo: (160-40, 120-20) to (160+40, 120+20).
	 */
	static final Rect MIDDLE = new Rect(120, 100, 200, 140);
	// The plate's white box and the part of it the stamp fills: 2:1 with a 10% margin.
	static final Rect PLATE = new Rect(220, 180, 300, 210), PLATESTAMP = new Rect(224, 182, 296, 208);

	AutomocamApp app = (AutomocamApp) RuntimeEnvironment.getApplication();
	ActivityController<EditorActivity> controller;
	EditorActivity activity;
	EditorView editor;
	View overlay;
	/**
	 * The image built before stamp mode, with the plate's sprite but no stamp; assertStamp
	 * compares every pixel outside the stamp against it.
	 */
	Bitmap plain;

	/** Stamps 0, 1 and 2 with that favourite rank, so 2 and 1 are the favourites. */
	@Before
	public void setUp() throws Exception {
		Host.install();
		Bitmap stamp = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
		stamp.eraseColor(Color.RED);
		// Rank 0 leaves stamp 0 out of the strip, which shows 2 and then 1, highest rank first.
		for (int i = 0; i < 3; i++) {
			Effect e = new Effect((long) i, "s" + i, 0, null, null, null, null, i, null, null, null, null,
					TestSupport.jpeg(TestSupport.car(90, 90)));
			app.getDaoSession().getEffectDao().insert(e);
			// The editor loads each stamp from this path, so the red 80x40 PNG must sit exactly
			// there.
			File f = new File(app.getDataManager().getStampImagePath(e));
			// The stamp directory may not exist yet in a fresh app directory.
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				// PNG is lossless, so the stamp stays exactly Color.RED, which assertStamp checks
				// pixel for pixel.
				stamp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/** Opens the editor on a photo with one plate, keeps the image it builds, and enters stamp mode. */
	void open() throws Exception {
		File photo = TestSupport.jpegFile(new File(app.getCacheDir(), "car.jpg"), TestSupport.car(320, 240, PLATE));
		// Orientation 0 keeps the photo unturned, so the built image stays 320x240, the size
		// assertStamp walks.
		controller = Robolectric.buildActivity(EditorActivity.class, new Intent(app, EditorActivity.class)
				.putExtra("path", photo.getPath()).putExtra("orientation", 0)).setup();
		activity = controller.get();
		editor = (EditorView) activity.findViewById(R.id.editor);
		overlay = activity.findViewById(R.id.overlay3dView);
		// Plate detection must add its ContourSprite first, or plain would lack the plate.
		TestSupport.await(() -> plate() != null);
		TestSupport.await(() -> activity.progressscreen.getVisibility() == View.GONE
				&& activity.findViewById(R.id.wait).getVisibility() == View.GONE);
		// Taken before stampMode(), so it holds the photo and plate without any stamp.
		plain = editor.buildImage();
		stampMode();
	}

	void stampMode() {
		click(R.id.main_fx);
		click(R.id.fxstamp);
		// The drags and clicks that follow wait on a positive aspect, the sign the stamp screen is
		// ready.
		TestSupport.await(() -> activity.aspect > 0);
	}

	/**
	 * The first contour sprite, or null while detection has found no plate.
	 */
	EditorActivity.ContourSprite plate() {
		for (EditorView.Sprite s : editor.getSprites()) {
			if (s instanceof EditorActivity.ContourSprite) {
				return (EditorActivity.ContourSprite) s;
			}
		}
		return null;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// Runs whatever the click posted before the next step looks at the views.
		ShadowLooper.idleMainLooper();
	}

	void ok() {
		click(R.id.stamp_ok);
		TestSupport.await(() -> activity.stampmenu.getVisibility() == View.GONE);
	}

	/** A touch event at the given points, one x,y pair per finger. */
	static void touch(View v, int action, float... xy) {
		// One pointer per x,y pair; an odd trailing value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			// Ids equal indexes, so a pointer-down with index 1 means the second finger.
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[i * 2];
			c[i].y = xy[i * 2 + 1];
		}
		long t = SystemClock.uptimeMillis();
		// No meta state or buttons, precision 1, device, edge flags, source and flags all 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		ShadowLooper.idleMainLooper();
	}

	void drag(float dx, float dy) {
		// (160,235) on screen is the photo's middle (160,120), shown at (0,115); the photo is 320
		// px wide on a 320 px screen, so dx and dy move it by the same photo pixels.
		touch(overlay, MotionEvent.ACTION_DOWN, 160, 235);
		touch(overlay, MotionEvent.ACTION_MOVE, 160 + dx, 235 + dy);
		touch(overlay, MotionEvent.ACTION_UP, 160 + dx, 235 + dy);
	}

	/** The image the editor builds is red inside r (but for its rim) and the plain photo outside it. */
	void assertStamp(Rect r) {
		Bitmap image = editor.buildImage();
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 320; x++) {
				// The 1 px rim just inside r is skipped, and so is the ring just outside it, where
				// edge pixels may blend.
				if (x > r.left && x < r.right - 1 && y > r.top && y < r.bottom - 1) {
					assertEquals(x + "," + y, Color.RED, image.getPixel(x, y));
				} else if (x < r.left - 1 || x > r.right || y < r.top - 1 || y > r.bottom) {
					assertEquals(x + "," + y, plain.getPixel(x, y), image.getPixel(x, y));
				}
			}
		}
	}

	@Test
	public void favouriteDraggedIntoPlateThenPlacedFree() throws Exception {
		open();
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.stamps);
		// Only the two favourites, 2 and 1, get a button.
		assertEquals(2, strip.getChildCount());
		// The highest rank comes first.
		assertEquals(2L, (long) ((Effect) strip.getChildAt(0).getTag()).getId());
		strip.getChildAt(0).performClick();
		// The stamp's middle goes from (160,120) of the photo to (260,185), on the plate.
		drag(100, 65);
		assertEquals(Color.RED, plate().stampBmp.getPixel(40, 15));
		// From (260,185), this drag brings the middle to (100,95), off the plate: 80x40 about it
		// is (60,75)-(140,115).
		drag(-160, -90);
		// Leaving the plate clears the plate's stamp.
		assertNull(plate().stampBmp);
		ok();
		assertStamp(new Rect(60, 75, 140, 115));
	}

	@Test
	public void plateStampSavedAndRestoredByCancel() throws Exception {
		open();
		// Each button of the strip carries its stamp's id.
		activity.findViewById(2).performClick();
		drag(100, 65);
		ok();
		// On the plate the stamp fills PLATESTAMP, not its own 80x40.
		assertStamp(PLATESTAMP);
		stampMode();
		// The drag in this second session takes the stamp off the plate; cancel must bring back
		// what was saved.
		drag(-160, -90);
		assertNull(plate().stampBmp);
		click(R.id.stamp_cancel);
		assertNotNull(plate().stampBmp);
		assertStamp(PLATESTAMP);
	}

	/** The first reset puts the stamp back in the middle, the second removes it; cancel keeps the last. */
	@Test
	public void resetAndCancel() throws Exception {
		open();
		activity.findViewById(2).performClick();
		drag(-100, 0);
		// The first reset undoes the drag and puts the stamp back in the middle.
		click(R.id.stamp_reset);
		ok();
		assertStamp(MIDDLE);
		// The screen shows it too: the photo's middle, (160,120), is at (160,235).
		TestSupport.await(() -> SurfaceStandIn.posted(editor).getPixel(160, 235) == Color.RED);
		stampMode();
		drag(-100, 0);
		click(R.id.stamp_cancel);
		// Cancel drops the drag, so the stamp stays where the last ok left it.
		assertStamp(MIDDLE);
		stampMode();
		click(R.id.stamp_reset);
		// The second reset in a row removes the stamp.
		click(R.id.stamp_reset);
		ok();
		// An empty rect: every pixel must match the plain photo.
		assertStamp(new Rect());
		// Away and back, the overlay's new GL context gets no texture.
		controller.pause().resume();
		stampMode();
		ok();
		assertStamp(new Rect());
	}

	/** A pinch doubles the stamp and a quarter turn of the jog's ring stands it up; tilt and distance skew it. */
	@Test
	public void pinchJogAndDistanceBar() throws Exception {
		open();
		activity.findViewById(2).performClick();
		// The first finger goes down at the photo's (160,20); the second lands 200 px below it.
		touch(overlay, MotionEvent.ACTION_DOWN, 160, 135);
		// The second finger's index, 1, is shifted into the action.
		touch(overlay, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 135, 160, 335);
		// The fingers, 200 px apart, open to 300 (where the pinch starts) and then to 600.
		touch(overlay, MotionEvent.ACTION_MOVE, 160, 85, 160, 385);
		// 600 px is twice 300, so the stamp doubles to 160x80.
		touch(overlay, MotionEvent.ACTION_MOVE, 160, -65, 160, 535);
		click(R.id.stamp_3d);
		// The jog and bar coordinates below need them laid out.
		TestSupport.await(() -> activity.persBar.getHeight() > 0);
		// The jog is 112 px across: the ring lies beyond 56 px from its middle.
		touch(activity.persJog, MotionEvent.ACTION_DOWN, 116, 56);
		touch(activity.persJog, MotionEvent.ACTION_MOVE, 56, 116);
		click(R.id.pers_ok);
		ok();
		// Doubled to 160x80, then stood up to 80x160 about the middle (160,120):
		// (120,40)-(200,200).
		assertStamp(new Rect(120, 40, 200, 200));

		stampMode();
		click(R.id.stamp_reset);
		click(R.id.stamp_3d);
		// Half a tilt turns the stamp's left end near; the top of the bar brings the eye close.
		touch(activity.persJog, MotionEvent.ACTION_DOWN, 56, 56);
		touch(activity.persJog, MotionEvent.ACTION_MOVE, 84, 56);
		// y 0 is the top of the bar.
		touch(activity.persBar, MotionEvent.ACTION_DOWN, 5, 0);
		click(R.id.pers_ok);
		ok();
		Bitmap image = editor.buildImage();
		// (112,120) lies 8 px left of the unskewed stamp's left edge at 120: the near end grew.
		assertEquals(Color.RED, image.getPixel(112, 120));
		// (185,120) lies inside the unskewed stamp, yet shows the photo: the far end shrank.
		assertEquals(plain.getPixel(185, 120), image.getPixel(185, 120));
		// Back in stamp mode, the jog's thumb stands where the tilt left it, 28 px right of the middle.
		stampMode();
		assertEquals(28, activity.persJog.thumbx, 0.5);
		assertEquals(0, activity.persJog.thumby, 0.5);
	}
}
