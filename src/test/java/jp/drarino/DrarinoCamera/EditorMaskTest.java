package jp.drarino.DrarinoCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.drarino.DrarinoCamera.EditorActivity.ContourSprite;
import standin.Host;

/** The editor's masks: detection, masks made and shaped by hand, and the mask colour. */
@RunWith(RobolectricTestRunner.class)
public class EditorMaskTest {

	/**
	 * Given in the 320x240 picture's coordinates.
	 */
	static final Rect PLATE = new Rect(120, 105, 200, 135);
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	File photo = new File(context.getCacheDir(), "car.jpg");
	EditorActivity activity;
	EditorView editor;
	Thread detecting;

	@Before
	public void setUp() {
		Host.install();
	}

	@After
	public void tearDown() {
		// Unhooks the log stream that holds detection, so later tests log freely.
		ShadowLog.stream = null;
	}

	/** Opens the editor on the picture (320x240) and waits until loading and any detection have ended. */
	void open(Bitmap picture) throws Exception {
		TestSupport.jpegFile(photo, picture);
		Intent intent = new Intent(context, EditorActivity.class).putExtra("path", photo.getPath()).putExtra("orientation", 0);
		activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		editor = (EditorView) activity.findViewById(R.id.editor);
		// Contours found mark the image unsaved; none found turn add on; with no detection add opens the detect menu.
		TestSupport.await(() -> activity.findViewById(R.id.wait).getVisibility() == View.GONE
				&& (activity.dirty || activity.addMask != 0));
		TestSupport.await(() -> activity.progressscreen.getVisibility() == View.GONE);
	}

	List<ContourSprite> contours() {
		List<ContourSprite> list = new ArrayList<ContourSprite>();
		for (EditorView.Sprite s : editor.getSprites())
			if (s instanceof ContourSprite) list.add((ContourSprite) s);
		return list;
	}

	/** A touch on the editor at a point of the picture. */
	void touch(int action, float x, float y) {
		RectF view = editor.getViewRect(editor.getWidth(), editor.getHeight());
		// Converts picture pixels to view pixels. The picture is 320 wide, so x 160 is the middle
		// of the shown image.
		float scale = view.width() / 320;
		long now = SystemClock.uptimeMillis();
		editor.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.left + x * scale, view.top + y * scale, 0));
	}

	/** Drags from one point of the picture to another and waits for the mask the contour then makes. */
	void drag(ContourSprite s, float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
		TestSupport.await(() -> s.bmp != null);
	}

	String message() {
		return ((TextView) activity.guideMsg.findViewById(R.id.message)).getText().toString();
	}

	static void assertNear(int expected, int actual) {
		// JPEG shifts colours a little, so each channel may differ by 40; alpha is not compared.
		assertEquals(Color.red(expected), Color.red(actual), 40);
		assertEquals(Color.green(expected), Color.green(actual), 40);
		assertEquals(Color.blue(expected), Color.blue(actual), 40);
	}

	@Test
	public void eachPlateGetsAFramedContourAndTheSavedImageMasksIt() throws Exception {
		Rect[] plates = {new Rect(40, 150, 120, 175), PLATE};
		open(TestSupport.car(320, 240, plates));
		assertEquals(2, contours().size());
		for (ContourSprite s : contours())
			assertTrue(s.contour.frameDetected());
		// By default the mask takes the colour around the plate; the rest of the photo is kept.
		Bitmap shown = BitmapFactory.decodeFile(photo.getPath()), saved = editor.buildImage();
		// A 1x1 car holds only the background colour.
		int background = TestSupport.car(1, 1).getPixel(0, 0);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 320; x++) {
				boolean edge = false;
				for (Rect p : plates) {
					// Two pixels inside the plate must be masked and two pixels outside must match
					// the photo exactly. The 4-pixel band across the edge is not checked.
					if (new Rect(p.left + 2, p.top + 2, p.right - 2, p.bottom - 2).contains(x, y))
						assertNear(background, saved.getPixel(x, y));
					edge |= new Rect(p.left - 2, p.top - 2, p.right + 2, p.bottom + 2).contains(x, y);
				}
				if (!edge)
					assertEquals(shown.getPixel(x, y), saved.getPixel(x, y));
			}
	}

	@Test
	public void abortedDetectionKeepsTheOldContours() throws Exception {
		open(TestSupport.car(320, 240, PLATE));
		List<ContourSprite> old = contours();
		// Holds the new detection at its log line, after its scan and before it would replace the contours.
		CountDownLatch scanned = new CountDownLatch(1), go = new CountDownLatch(1);
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				// The detection thread stops here after its scan. The 10 s cap keeps a failing
				// test from hanging.
				if (line.contains("MyCameraApp: contours")) {
					detecting = Thread.currentThread();
					scanned.countDown();
					try {
						go.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		assertTrue(activity.findViewById(R.id.main_add).performLongClick());
		activity.findViewById(R.id.detectauto).performClick();
		TestSupport.await(() -> scanned.getCount() == 0);
		// The progress screen stays up while detection runs.
		assertEquals(View.VISIBLE, activity.progressscreen.getVisibility());
		// Pressing manual while the scan is held ends the detection.
		activity.findViewById(R.id.manual).performClick();
		go.countDown();
		// The thread must be finished before the contours are compared.
		detecting.join(10000);
		TestSupport.await(() -> activity.progressscreen.getVisibility() == View.GONE);
		assertEquals(1, old.size());
		// Same objects, so the old sprites were kept rather than rebuilt.
		assertEquals(old, contours());
	}

	@Test
	public void withNoPlateTheGuideSaysSoUnlessItIsOff() throws Exception {
		open(TestSupport.car(320, 240));
		assertEquals(View.VISIBLE, activity.guideMsg.getVisibility());
		assertEquals(context.getString(R.string.alert_detect), message());
		// Add is turned on for a tap; the message goes after five seconds.
		assertEquals(1, activity.addMask);
		// The hide is posted five seconds ahead, and idling that long runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.GONE, activity.guideMsg.getVisibility());

		pref.edit().putBoolean("guide", false).commit();
		open(TestSupport.car(320, 240));
		assertEquals(1, activity.addMask);
		// With the guide off no message view is made, and add is still on.
		assertNull(activity.guideMsg);
	}

	@Test
	public void aTapAddsAMaskACornerDragMovesItManualModeFreesItsCornersTrashRemovesIt() throws Exception {
		pref.edit().putBoolean("autorecognition", false).commit();
		open(TestSupport.car(320, 240, PLATE));
		assertTrue(contours().isEmpty());
		// Before any detection the add button offers the detect menu.
		activity.findViewById(R.id.main_add).performClick();
		assertEquals(View.VISIBLE, activity.popupmenu.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.detectmenu).getVisibility());
		activity.findViewById(R.id.detectmanual).performClick();
		touch(MotionEvent.ACTION_DOWN, 160, 120);
		touch(MotionEvent.ACTION_UP, 160, 120);
		// Runs whatever the tap posts within 400 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		TestSupport.await(() -> activity.currSprite != null);
		ContourSprite s = activity.currSprite;
		assertEquals(contours(), List.of(s));
		assertTrue(s.contour.frameDetected());
		assertEquals(PLATE.centerX(), s.contour.maskrect.centerX(), 2);
		assertEquals(PLATE.centerY(), s.contour.maskrect.centerY(), 2);
		assertEquals(View.VISIBLE, activity.maskmenu.getVisibility());
		assertTrue(activity.dirty);

		// The contour's rect is the search box around the tap; its top left corner follows a drag.
		assertEquals(new Rect(60, 20, 260, 220), s.contour.rect);
		// The .5 lands inside the pixel, so the press maps back to the corner at 60,20. The drag
		// of 10,5 moves it to 70,25.
		drag(s, 60.5f, 20.5f, 70.5f, 25.5f);
		assertEquals(new Rect(70, 25, 260, 220), s.contour.rect);

		// Manual mode starts from the outline found; a drag moves one of its four corners.
		activity.findViewById(R.id.mask_manual).performClick();
		assertTrue(s.freeTetragon);
		TestSupport.await(() -> s.bmp != null);
		drag(s, 195.5f, 110.5f, 210.5f, 100.5f);
		// Corners run clockwise from top left. The one nearest 195,110 is 200,105, which moves by
		// 15,-10 to 215,95.
		assertArrayEquals(new float[] {120, 105, 215, 95, 200, 135, 120, 135}, s.contour.getOutline(), 2);
		// A drag of the first edge's midpoint moves both of its corners.
		drag(s, 167.5f, 100.5f, 167.5f, 95.5f);
		// Both y values go up by 5: 105 becomes 100 and 95 becomes 90.
		assertArrayEquals(new float[] {120, 100, 215, 90, 200, 135, 120, 135}, s.contour.getOutline(), 2);

		activity.findViewById(R.id.mask_trash).performClick();
		assertTrue(contours().isEmpty());
		assertEquals(View.VISIBLE, activity.mainmenu.getVisibility());
	}

	/** Opens colour mode from the effects menu and picks the colour button at index i. */
	void pick(int i) {
		activity.findViewById(R.id.main_fx).performClick();
		activity.findViewById(R.id.fxcolor).performClick();
		assertEquals(View.VISIBLE, activity.colormenu.getVisibility());
		ViewGroup colors = (ViewGroup) activity.findViewById(R.id.colors);
		assertEquals(context.getResources().getIntArray(R.array.maskcolors).length, colors.getChildCount());
		colors.getChildAt(i).performClick();
	}

	/** The saved image shows the plate in the colour of button i. */
	void assertMasked(int i) {
		ContourSprite s = contours().get(0);
		TestSupport.await(() -> s.bmp != null);
		int color = context.getResources().getIntArray(R.array.maskcolors)[i];
		// The listed colours may lack alpha, while the saved pixel is opaque.
		assertEquals(color | 0xff000000, editor.buildImage().getPixel(PLATE.centerX(), PLATE.centerY()));
	}

	@Test
	public void aColourRecoloursTheMasksOkStoresItCancelRestoresIt() throws Exception {
		open(TestSupport.car(320, 240, PLATE));
		pick(2);
		assertMasked(2);
		activity.findViewById(R.id.color_ok).performClick();
		assertEquals(View.VISIBLE, activity.mainmenu.getVisibility());
		// Stored as RGB only, so alpha is dropped before comparing.
		int stored = context.getResources().getIntArray(R.array.maskcolors)[2] & 0xffffff;
		assertEquals(stored, pref.getInt("maskColor", 0));

		pick(5);
		assertMasked(5);
		activity.findViewById(R.id.color_cancel).performClick();
		assertEquals(stored, activity.maskColor);
		assertMasked(2);
		assertEquals(stored, pref.getInt("maskColor", 0));
	}

	@Test
	public void withOnlyUnframedPlatesTheColourButtonFirstAsksForAFrame() throws Exception {
		Bitmap picture = TestSupport.car(320, 240, PLATE);
		Canvas canvas = new Canvas(picture);
		// Black inside the plate leaves a 4-pixel rim, so a contour is found but no frame.
		canvas.clipRect(124, 109, 196, 131);
		canvas.drawColor(Color.BLACK);
		open(picture);
		assertFalse(contours().get(0).contour.frameDetected());
		// Pressed straight away, it only shows the message and leaves the colour menu shut.
		activity.findViewById(R.id.fxcolor).performClick();
		assertEquals(context.getString(R.string.alert_frame), message());
		assertEquals(View.GONE, activity.colormenu.getVisibility());
		// The next try opens the colour menu, which pick checks.
		pick(0);
	}
}
