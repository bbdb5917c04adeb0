/*
 * Runs CameraActivity under Robolectric and checks what its controls do: the saved shot, its file,
 * its EXIF and media store row, and the intent that opens the editor; the flash menu; tap to
 * focus; zoom by buttons and bar; switching cameras; and closing when no camera exists. Each test
 * starts with a 320x240 car JPEG set as the picture a shot returns, and tearDown clears it along
 * with the cameras Robolectric keeps. The helpers read the activity's camera field by reflection.
 * open waits for the preview, and shoot presses the shutter and waits for the saving thread before
 * any file is checked.
 */
package jp.drarino.DrarinoCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.CameraStandIn;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.install();
		// The picture every shot in these tests returns; tearDown sets it back to null so it does
		// not carry into later tests.
		CameraStandIn.setPicture(TestSupport.jpeg(TestSupport.car(320, 240)));
	}

	@After
	public void tearDown() {
		CameraStandIn.setPicture(null);
		// Clears the cameras and the parameters Robolectric keeps between opens.
		ShadowCamera.clearCameraInfo();
	}

	static Camera camera(CameraActivity a) {
		// Reads the field by name whatever its access, and gives null until the activity has
		// opened a camera, which open relies on.
		return ReflectionHelpers.getField(a, "camera");
	}

	/** Starts the screen and waits until it has opened a camera by itself and started its preview. */
	static CameraActivity open() {
		// setup() runs create, start and resume. The camera is opened after that, so the screen is
		// not ready until the wait below ends.
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
		TestSupport.await(() -> camera(a) != null && shadowOf(camera(a)).isPreviewing());
		return a;
	}

	/** Presses the shutter with the phone held sideways; waits until the saving thread is done. */
	static Intent shoot(CameraActivity a) {
		// Set before the click because the shot's orientation follows it. With 5, the tests below
		// expect 270 from the back camera and 90 from the front.
		a.gravityx = 5;
		a.findViewById(R.id.camera_cam).performClick();
		// Both conditions are needed: the editor intent can be queued while the wait overlay is
		// still up and the file is still being written.
		TestSupport.await(() -> shadowOf(a).peekNextStartedActivity() != null
				&& a.findViewById(R.id.wait).getVisibility() == View.GONE);
		// getNextStartedActivity takes the intent off the queue, unlike the peek above, so a
		// second shot in one test would see only its own intent.
		return shadowOf(a).getNextStartedActivity();
	}

	static int exif(String path) throws Exception {
		// The second argument is the value returned when the file has no orientation tag, so a
		// missing tag fails the asserts as 0.
		return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	}

	static File cameraDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
	}

	Cursor rows() {
		// No selection, so every image row in the media store is listed; the tests expect just the
		// photo's row or none.
		return context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
				new String[] {Media.DATA, Media.ORIENTATION, Media.MIME_TYPE}, null, null, null);
	}

	@Test
	public void shotIsSavedWithOrientationAndOpensEditor() throws Exception {
		CameraActivity a = open();
		// The name is taken from the minute at save time, which can roll over during the shot. So
		// both the minute before and the minute after are accepted, for example a shot started at
		// hh:59:59.9 and saved at the next hour.
		long before = System.currentTimeMillis();
		Intent next = shoot(a);
		File photo = new File(next.getStringExtra("path"));
		assertEquals(cameraDir(), photo.getParentFile());
		String name = photo.getName();
		assertTrue(name.equals(DateFormat.format("yyyyMMddkkmm", before) + ".jpg")
				|| name.equals(DateFormat.format("yyyyMMddkkmm", System.currentTimeMillis()) + ".jpg"));
		assertEquals(ExifInterface.ORIENTATION_ROTATE_270, exif(photo.getPath()));
		assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(270, next.getIntExtra("orientation", -1));
		// The default is true, so the assert also fails when the extra is missing.
		assertFalse(next.getBooleanExtra("notsaved", true));
		try (Cursor c = rows()) {
			assertTrue(c.moveToFirst());
			// Joining the three columns checks path, orientation and MIME type in one assert and
			// shows all three when it fails.
			assertEquals(photo.getPath() + " 270 image/jpeg", c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
		}
	}

	@Test
	public void flashMenuSetsTheMode() {
		CameraActivity a = open();
		View flash = a.findViewById(R.id.flash);
		// Each row pairs a menu item with the icon the flash button must show after it is chosen;
		// modes lists the flash mode each one sets, in the same order.
		int[][] choices = {{R.id.flash_on, R.drawable.img_camera_l02}, {R.id.flash_off, R.drawable.img_camera_l03},
				{R.id.flash_auto, R.drawable.img_camera_l01}};
		String[] modes = {"on", "off", "auto"};
		for (int i = 0; i < 3; i++) {
			// Choosing an item hides the menu and brings the button back, so each round opens the
			// menu again.
			flash.performClick();
			assertEquals(View.INVISIBLE, flash.getVisibility());
			assertEquals(View.VISIBLE, a.findViewById(R.id.flashmenu).getVisibility());
			a.findViewById(choices[i][0]).performClick();
			assertEquals(modes[i], camera(a).getParameters().getFlashMode());
			assertEquals(choices[i][1], shadowOf(((ImageButton) flash).getDrawable()).getCreatedFromResId());
			assertEquals(View.INVISIBLE, a.findViewById(R.id.flashmenu).getVisibility());
			assertEquals(View.VISIBLE, flash.getVisibility());
		}
	}

	/** A tap where the screen's middle is, on the preview that covers the screen and overflows it. */
	@Test
	public void tapPutsTheFrameAndTheFocusWhereTapped() {
		CameraActivity a = open();
		View preview = a.findViewById(R.id.preview), frame = a.findViewById(R.id.focusframe);
		View parent = (View) preview.getParent();
		// Touch coordinates are relative to the preview. The preview overflows its parent and can
		// start at a negative offset, so the parent's middle is shifted by the preview's left and
		// top.
		float x = parent.getWidth() / 2 - preview.getLeft(), y = parent.getHeight() / 2 - preview.getTop();
		long t = SystemClock.uptimeMillis();
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) frame.getLayoutParams();
		// A delta of 1 allows for rounding when halving odd sizes.
		assertEquals((parent.getWidth() - frame.getWidth()) / 2, p.leftMargin, 1);
		assertEquals((parent.getHeight() - frame.getHeight()) / 2, p.topMargin, 1);
		// Camera focus areas use coordinates from -1000 to 1000 with 0,0 at the centre of the
		// frame, so a tap in the middle must give a centre near 0.
		Rect area = camera(a).getParameters().getFocusAreas().get(0).rect;
		assertEquals(0, area.centerX(), 2);
		assertEquals(0, area.centerY(), 2);
	}

	static void touch(View v, int action, float y) {
		// The x position is fixed at 1; the zoom buttons and the vertical bar use only the action
		// and y.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, y, 0));
	}

	static void idle(int ms) {
		// Advances the main looper's clock by ms and runs everything posted up to then, which
		// drives the repeating zoom step.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Zoom as the camera, the activity and the inverted bar (progress 100 at no zoom) show it. */
	static String zoom(CameraActivity a) {
		return camera(a).getParameters().getZoom() + " " + a.zoom + " " + a.zoombar.getProgress();
	}

	@Test
	public void zoomButtonsAndBarChangeTheZoomAndFlipResetsIt() {
		CameraActivity a = open();
		// Every bar value below is worked against this maximum of 30.
		assertEquals(30, a.maxzoom);
		View inc = a.findViewById(R.id.zoominc);
		touch(inc, MotionEvent.ACTION_DOWN, 1);
		idle(0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.zoom).getVisibility());
		// One step of the button gives zoom 2. The bar values match 100 minus 100·zoom/30
		// truncated: 200/30 truncates to 6, giving 94, and for zoom 4, 400/30 truncates to 13,
		// giving 87.
		assertEquals("2 2 94", zoom(a));
		// Held, it steps again every 100 ms; released, it stops.
		idle(100);
		touch(inc, MotionEvent.ACTION_UP, 1);
		idle(300);
		// Two steps were taken: one on the down and one after 100 ms. After release, the 300 ms
		// idle adds none.
		assertEquals("4 4 87", zoom(a));
		View dec = a.findViewById(R.id.zoomdec);
		touch(dec, MotionEvent.ACTION_DOWN, 1);
		idle(300);
		touch(dec, MotionEvent.ACTION_UP, 1);
		// Held for 300 ms, the minus button would step past 4 several times, but the zoom stops at
		// 0.
		assertEquals("0 0 100", zoom(a));

		// The bar maps y over its height, which is 0 until the layout has run.
		TestSupport.await(() -> a.zoombar.getHeight() > 0);
		int h = a.zoombar.getHeight();
		touch(a.zoombar, MotionEvent.ACTION_DOWN, 0);
		// VerticalSeekBar turns y 0 into progress 0. On this inverted bar that is full zoom.
		assertEquals("30 30 0", zoom(a));
		// At three quarters of the height, progress is 100·0.75 = 75, and zoom is 30·(100−75)/100
		// = 7.5, truncated to 7.
		touch(a.zoombar, MotionEvent.ACTION_MOVE, h * .75f);
		touch(a.zoombar, MotionEvent.ACTION_UP, h * .75f);
		assertEquals("7 7 75", zoom(a));

		Camera back = camera(a);
		a.findViewById(R.id.flip).performClick();
		// The back camera must be released before camera 1 is opened.
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The new camera starts without zoom, and the zoom panel is hidden until the buttons are
		// used again.
		assertEquals("0 0 100", zoom(a));
		assertEquals(View.GONE, a.findViewById(R.id.zoom).getVisibility());
		a.findViewById(R.id.flip).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void frontShotWithoutOriginalGoesToAppFileUnsaved() throws Exception {
		// commit writes synchronously, so the activity built below already reads saveoriginal as
		// false.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("saveoriginal", false).commit();
		File photo = new File(context.getExternalFilesDir(null), "photo.jpg");
		// The row of an earlier photo.jpg goes before the file is overwritten.
		ContentValues row = new ContentValues();
		row.put(Media.DATA, photo.getAbsolutePath());
		// This row points at the path the shot will overwrite; the count of 0 checked later shows
		// it is removed.
		context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row);
		CameraActivity a = open();
		// The flip happens before the shot, so it is taken with camera 1.
		a.findViewById(R.id.flip).performClick();
		Intent next = shoot(a);
		assertEquals(photo.getAbsolutePath(), next.getStringExtra("path"));
		// The front camera turns the other way.
		assertEquals(90, next.getIntExtra("orientation", -1));
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif(photo.getPath()));
		// The default is false, so a missing extra also fails.
		assertTrue(next.getBooleanExtra("notsaved", false));
		try (Cursor c = rows()) {
			assertEquals(0, c.getCount());
		}
		// With saveoriginal off, nothing is written under DCIM/Camera, not even the folder.
		assertFalse(cameraDir().exists());
	}

	@Test
	public void noCameraClosesTheScreen() {
		// With no cameras listed, the activity has none to open.
		ShadowCamera.clearCameraInfo();
		// A screen finishing in onCreate is neither started nor resumed.
		assertTrue(Robolectric.buildActivity(CameraActivity.class).create().get().isFinishing());
	}
}
