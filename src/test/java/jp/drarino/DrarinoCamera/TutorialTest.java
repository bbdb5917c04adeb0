package jp.drarino.DrarinoCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	ActivityController<TutorialActivity> controller;
	TutorialActivity activity;
	ViewPager pager;

	@Before
	public void setUp() {
		// This comes before buildActivity, so the media provider and both cameras exist when
		// setup() creates the activity.
		Host.install();
		controller = Robolectric.buildActivity(TutorialActivity.class).setup();
		activity = controller.get();
		pager = (ViewPager) activity.findViewById(R.id.pager);
	}

	/**
	 * Page 0 advances on a tap, the dot of the page shown is lit, next and prev step, START on the last
	 * image, and stepping past it ends the tutorial.
	 */
	@Test
	public void pages() {
		// On the first page skipov leaves the tutorial open; compare skip(), where it closes it.
		activity.findViewById(R.id.skipov).performClick();
		assertFalse(activity.isFinishing());
		// Page 0 lights no dot and page n lights dot n-1, so the 11 dots cover pages 1 to 11.
		assertEquals("-----------", show(0));
		page(0).performClick();
		assertEquals("+----------", show(1));
		activity.findViewById(R.id.next).performClick();
		assertEquals("-+---------", show(2));
		activity.findViewById(R.id.prev).performClick();
		assertEquals("+----------", show(1));
		// Ten clicks take the pager from page 1 to page 11, the last, so pageImages needs 12
		// entries.
		for (int i = 2; i < 12; i++) {
			activity.findViewById(R.id.next).performClick();
		}
		assertEquals("----------+", show(11));
		assertEquals("START", ((Button) activity.findViewById(R.id.skip)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.tutoriallabel).getVisibility());
		activity.findViewById(R.id.next).performClick();
		assertTrue(activity.isFinishing());
	}

	/** Skip closes the tutorial from any page after the first, also once the phone is turned there. */
	@Test
	public void skip() {
		activity.findViewById(R.id.next).performClick();
		// recreate() stands in for turning the phone. The new instance must stay on page 1 for
		// skipov to close it.
		activity = controller.recreate().get();
		activity.findViewById(R.id.skipov).performClick();
		assertTrue(activity.isFinishing());
	}

	View page(int position) {
		// A page that has not been created yet gives null here, and getView then throws.
		return activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	/** Checks the pager is on the page with its image, and gives the dots, + for the lit one. */
	String show(int position) {
		// Pending page changes and dot updates run before the pager is read.
		ShadowLooper.idleMainLooper();
		assertEquals(position, pager.getCurrentItem());
		assertEquals(TutorialActivity.pageImages[position],
				shadowOf(((ImageView) page(position).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		LinearLayout navi = (LinearLayout) activity.findViewById(R.id.navi);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < navi.getChildCount(); i++) {
			// Each dot must be an ImageView holding a GradientDrawable. It is lit when its colour
			// equals R.color.active.
			int color = ((GradientDrawable) ((ImageView) navi.getChildAt(i)).getDrawable()).getColor().getDefaultColor();
			s.append(color == activity.getResources().getColor(R.color.active) ? "+" : "-");
		}
		return s.toString();
	}
}
