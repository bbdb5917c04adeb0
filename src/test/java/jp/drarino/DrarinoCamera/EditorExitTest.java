/*
 * Drives EditorActivity's exits under Robolectric: the save prompt's save, cancel and discard
 * paths, a save that fails, leaving at once when nothing is unsaved, and the share chooser with
 * SaveToCameraRollActivity as its main target. open builds the editor on a generated car photo
 * with one plate or none and waits until detection and the overlays are done, so clicks reach the
 * menus. Saves are checked in dir, DCIM/DRARINO, by name, by decoding and by media store row.
 * Names are checked against the minute before and after the action, because the name is taken at
 * save time.
 */
package jp.drarino.DrarinoCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.Host;

/** Leaving the editor with and without unsaved changes, and sharing its image. */
@RunWith(RobolectricTestRunner.class)
public class EditorExitTest {

	Context context = RuntimeEnvironment.getApplication();
	/**
	 * Where saved and shared copies go; a test that saves nothing checks that this folder was
	 * never made.
	 */
	File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DRARINO");

	@Before
	public void setUp() {
		Host.install();
	}

	/** Opens the editor on a photo with one plate or none and waits until detection has finished. */
	EditorActivity open(boolean plate, boolean notsaved) throws Exception {
		// Plate positions are in the 320x240 picture's pixels; an empty array draws a car with no
		// plate, which leaves the guide message up.
		Rect[] plates = plate ? new Rect[] {new Rect(120, 150, 200, 175)} : new Rect[0];
		File photo = TestSupport.jpegFile(new File(context.getCacheDir(), "car.jpg"), TestSupport.car(320, 240, plates));
		// Orientation 0 leaves the picture unrotated; notsaved goes through as the editor's
		// starting state.
		Intent intent = new Intent(context, EditorActivity.class).putExtra("path", photo.getPath())
				.putExtra("orientation", 0).putExtra("notsaved", notsaved);
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		// A plate marks the image unsaved before detection's last post; no plate shows the guide in it.
		TestSupport.await(() -> plate && editor.dirty || editor.guideMsg != null);
		// Both overlays must be gone, or the clicks in the tests land while the screen is still
		// busy.
		TestSupport.await(() -> editor.progressscreen.getVisibility() == View.GONE
				&& editor.findViewById(R.id.wait).getVisibility() == View.GONE);
		return editor;
	}

	static void back(Activity activity) {
		// Only a key down is sent; the tests below expect the editor to act on it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String started(Activity activity) {
		// Takes the intent off the queue, so a later call sees only activities started after this
		// one, or null.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	static String minute(long time) {
		// The same minute pattern the editor and SaveToCameraRollActivity use for file names.
		return DateFormat.format("yyyyMMddkkmm", time).toString();
	}

	/** The file is a picture, entered into the media store under its name. */
	void assertSaved(File file) {
		// decodeFile returns null when the file is not a readable image.
		assertNotNull(BitmapFactory.decodeFile(file.getPath()));
		// The selection matches the row whose DATA equals the file's absolute path, as
		// SaveToCameraRollActivity stores it.
		try (Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE},
				MediaStore.Images.Media.DATA + "=?", new String[] {file.getAbsolutePath()}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(file.getName(), c.getString(0));
			assertEquals("image/jpeg", c.getString(1));
		}
	}

	@Test
	public void saveOnLeavingWritesTheImageThenLeaves() throws Exception {
		EditorActivity editor = open(true, false);
		// A file where the folder goes: the save fails and says so, and the editor stays, unsaved.
		dir.getParentFile().mkdirs();
		// A plain file named DRARINO stands where the folder would be made.
		dir.createNewFile();
		editor.findViewById(R.id.main_lib).performClick();
		editor.saveAlert.findViewById(R.id.save).performClick();
		// Waits for the failure message, not just the end of the wait overlay, because the message
		// is posted after the save thread ends.
		TestSupport.await(() -> editor.findViewById(R.id.wait).getVisibility() == View.GONE && editor.guideMsg != null);
		assertEquals(context.getString(R.string.alert_save), ((TextView) editor.guideMsg.findViewById(R.id.message)).getText().toString());
		assertNull(started(editor));
		assertTrue(editor.dirty);
		// Without this file, the next save can create the folder.
		dir.delete();

		editor.findViewById(R.id.main_lib).performClick();
		// Still unsaved, so pressing the library button asks again instead of leaving.
		assertEquals(View.VISIBLE, editor.saveAlert.getVisibility());
		assertNull(started(editor));

		long before = System.currentTimeMillis();
		editor.saveAlert.findViewById(R.id.save).performClick();
		TestSupport.await(() -> shadowOf(editor).peekNextStartedActivity() != null);
		assertEquals(LibraryActivity.class.getName(), started(editor));
		String[] names = dir.list();
		// Exactly one file, so the failed attempt left nothing behind.
		assertEquals(1, names.length);
		assertTrue(names[0].equals(minute(before) + ".jpg") || names[0].equals(minute(System.currentTimeMillis()) + ".jpg"));
		assertSaved(new File(dir, names[0]));
		assertFalse(editor.dirty);
	}

	@Test
	public void unsavedBackAsksCancelStaysDiscardLeaves() throws Exception {
		EditorActivity editor = open(false, true);
		back(editor);
		// The guide message about the missing plate goes first.
		assertEquals(View.GONE, editor.guideMsg.getVisibility());
		// The save prompt does not exist until it is first needed.
		assertNull(editor.saveAlert);
		back(editor);
		assertEquals(View.VISIBLE, editor.saveAlert.getVisibility());
		editor.saveAlert.findViewById(R.id.cancel).performClick();
		assertEquals(View.GONE, editor.saveAlert.getVisibility());
		assertFalse(editor.isFinishing());
		assertNull(started(editor));

		editor.findViewById(R.id.main_cam).performClick();
		assertEquals(View.VISIBLE, editor.saveAlert.getVisibility());
		editor.saveAlert.findViewById(R.id.discard).performClick();
		assertEquals(CameraActivity.class.getName(), started(editor));
		// Discarding writes nothing, so the folder is never made.
		assertFalse(dir.exists());
	}

	@Test
	public void savedLeavesAtOnce() throws Exception {
		// With no plate and notsaved false, nothing is unsaved, so the camera button leaves
		// without a prompt.
		EditorActivity editor = open(false, false);
		editor.findViewById(R.id.main_cam).performClick();
		assertEquals(CameraActivity.class.getName(), started(editor));
		back(editor);
		// The first back hides the guide shown for the missing plate; only the second finishes the
		// editor.
		back(editor);
		assertTrue(editor.isFinishing());
		assertNull(editor.saveAlert);
	}

	@Test
	public void shareOffersAllowedTargetsAndTheCameraRollSaves() throws Exception {
		// Mail matches the name rule; the stored choices hide Tweet and offer Notes; Print is neither.
		for (String name : new String[] {"MailActivity", "TweetActivity", "NotesActivity", "PrintActivity"}) {
			// The package is the lowercased name, so the class for Mail is
			// com.example.MailActivity in package com.example.mailactivity.
			ComponentName target = new ComponentName("com.example." + name.toLowerCase(), "com.example." + name);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("image/*");
			shadowOf(context.getPackageManager()).addActivityIfNotPresent(target);
			shadowOf(context.getPackageManager()).addIntentFilterForActivity(target, filter);
		}
		context.getSharedPreferences("export", Context.MODE_PRIVATE).edit()
				.putBoolean("com.example.TweetActivity", false).putBoolean("com.example.NotesActivity", true).commit();
		EditorActivity editor = open(true, false);
		editor.findViewById(R.id.main_act).performClick();
		// The chooser is started for a result, so it is found through the for-result queue and not
		// through started().
		TestSupport.await(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
		IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Set<String> offered = new HashSet<String>();
		// The initial intents are the extra entries the chooser shows beside its main intent; only
		// the allowed ones may appear.
		for (Parcelable p : chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			offered.add(((Intent) p).getComponent().getClassName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("com.example.MailActivity", "com.example.NotesActivity")), offered);
		Intent roll = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(SaveToCameraRollActivity.class.getName(), roll.getComponent().getClassName());
		// The stream is a file URI, so its path gives the shared file, a copy in the app's
		// external cache.
		File shared = new File(((Uri) roll.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(context.getExternalCacheDir(), shared.getParentFile());

		// A cancelled chooser keeps the image unsaved.
		shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertTrue(editor.dirty);
		// Names taken for this minute and the next make the copy's name clash: 1 goes before .jpg.
		dir.mkdirs();
		long now = System.currentTimeMillis();
		// This minute and the next are both taken, so whichever minute the copy runs in, its plain
		// name clashes and the loop in SaveToCameraRollActivity moves on to the name with 1.
		new File(dir, minute(now) + ".jpg").createNewFile();
		new File(dir, minute(now + 60000) + ".jpg").createNewFile();
		// setup() runs onCreate, which copies, enters the row and finishes before returning.
		Activity saver = Robolectric.buildActivity(SaveToCameraRollActivity.class, roll).setup().get();
		assertTrue(saver.isFinishing());
		// The saver's own result code is handed back as the chooser's result; RESULT_OK marks the
		// editor saved.
		shadowOf(editor).receiveResult(chooser.intent, shadowOf(saver).getResultCode(), null);
		assertFalse(editor.dirty);
		// Twelve digits of the minute followed by 1 matches only the renamed copy, not the two
		// empty files made above.
		String[] copies = dir.list((d, n) -> n.matches("\\d{12}1\\.jpg"));
		assertEquals(1, copies.length);
		assertSaved(new File(dir, copies[0]));
	}

	@Test
	public void failedCopyCancels() {
		Intent roll = new Intent(context, SaveToCameraRollActivity.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(context.getCacheDir(), "missing.jpg")));
		Activity saver = Robolectric.buildActivity(SaveToCameraRollActivity.class, roll).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(saver).getResultCode());
		assertTrue(saver.isFinishing());
		// The stream is opened before the folder is made, so the failure leaves no folder.
		assertFalse(dir.exists());
	}
}
