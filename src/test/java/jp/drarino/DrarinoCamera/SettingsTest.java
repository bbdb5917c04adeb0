/*
 * Checks the settings screen and the share-target screen by tapping their list rows and reading
 * back the shared preferences those taps write. The first test walks every row of the settings
 * list in order and records each switch's state before and after its tap, or the screen a keyless
 * entry starts. The second registers four activities that accept a JPEG send with the package
 * manager. It then opens a new share screen after each change, so the rows it reads reflect what
 * was stored.
 */
package jp.drarino.DrarinoCamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		Host.install();
	}

	/** Each switch starts on and a tap turns off the preference the code reads; the two entries open their screens. */
	@Test
	public void switchesAndEntries() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Runs the main looper's pending tasks, so the list's rows are in place before they are
		// counted.
		ShadowLooper.idleMainLooper();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		ListView list = activity.getListView();
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			Preference p = (Preference) list.getItemAtPosition(i);
			// Read before the tap, so it records the switch's starting state; rows that are not
			// switches record false.
			boolean on = p instanceof SwitchPreference && ((SwitchPreference) p).isChecked();
			list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
			// Switch rows start no activity; the intent is only read for rows without a key, the
			// two entries.
			Intent started = shadowOf(activity).getNextStartedActivity();
			// The stored value is read with a default of true, so a false after the tap shows the
			// tap wrote it.
			seen.add(p.getKey() == null ? started.getComponent().getShortClassName()
					: p.getKey() + " " + on + ">" + pref.getBoolean(p.getKey(), true));
		}
		assertEquals(Arrays.asList("autorecognition true>false", "accuracy true>false", "saveoriginal true>false",
				"guide true>false", ".ShareSettingsActivity", ".TutorialActivity"), seen);
	}

	/** Name-matched share targets lead, ticked; the others follow unticked; a tick is stored under the class name. */
	@Test
	public void shareTargets() throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Each target is package, activity class and label; labels differ from class names, so
		// rows show labels while ticks are keyed by class.
		String[][] targets = {{"p1", "p1.MailSend", "Post"}, {"p2", "p2.TweetIt", "Bird"}, {"p3", "p3.Print", "Print"},
				{"p4", "p4.Album", "Album"}};
		for (String[] t : targets) {
			ActivityInfo info = new ActivityInfo();
			info.packageName = t[0];
			info.name = t[1];
			info.nonLocalizedLabel = t[2];
			pm.addOrUpdateActivity(info);
			// With the default category and image/jpeg type, each activity answers an ACTION_SEND
			// of a JPEG.
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("image/jpeg");
			pm.addIntentFilterForActivity(new ComponentName(t[0], t[1]), filter);
		}
		assertEquals("Bird+ Post+ Album- Print-", rows(share()));
		// Row 1 is Post and row 2 is Album: these clicks untick the first and tick the second.
		ListView list = share();
		((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).performClick();
		((CheckBox) list.getChildAt(2).findViewById(R.id.checkbox)).performClick();
		SharedPreferences export = list.getContext().getSharedPreferences("export", 0);
		// Each default is the opposite of the expected value, so both assertions prove a stored
		// write.
		assertEquals(false, export.getBoolean("p1.MailSend", true));
		assertEquals(true, export.getBoolean("p4.Album", false));
		// Album is now ticked yet still follows Post, so the stored ticks do not decide which rows
		// lead.
		assertEquals("Bird+ Post- Album+ Print-", rows(share()));
	}

	static ListView share() {
		// A new activity per call, so each listing is built from the preferences as stored at that
		// moment.
		ListView list = Robolectric.buildActivity(ShareSettingsActivity.class).setup().get().getListView();
		ShadowLooper.idleMainLooper();
		return list;
	}

	/** Each row as its label and + when ticked, - when not. */
	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		// Walks the child views, so only the rows laid out are read.
		for (int i = 0; i < list.getChildCount(); i++) {
			s.append(i > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText())
					.append(((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox)).isChecked() ? "+" : "-");
		}
		return s.toString();
	}
}
