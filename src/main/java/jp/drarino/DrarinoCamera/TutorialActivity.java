/*
 * Shows a swipeable tutorial of twelve image pages plus one trailing empty page, and selecting
 * that empty page closes the activity. A pager adapter makes one fragment per page. Page changes
 * drive a row of dot indicators, where the dot for page i is navdots[i-1], and scrolling fades the
 * prev and next buttons in and out. The prev, next and skip controls move the pager or finish the
 * activity, and tapping the first page advances to the next one. The dot row is built once in
 * onCreate and sized in pixels from the screen density and width.
 */
package jp.drarino.DrarinoCamera;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TutorialActivity extends Activity {
	/**
	 * Page images in order; the length sets the page count, the number of dots (one fewer, because
	 * page 0 has no dot) and which page is the last image page.
	 */
	static final int pageImages[] = {
		R.drawable.img_tutorial_40_0,
		R.drawable.img_tutorial_40_1,
		R.drawable.img_tutorial_40_2,
		R.drawable.img_tutorial_40_3,
		R.drawable.img_tutorial_40_4,
		R.drawable.img_tutorial_40_5,
		R.drawable.img_tutorial_40_6,
		R.drawable.img_tutorial_40_7,
		R.drawable.img_tutorial_40_8,
		R.drawable.img_tutorial_40_9,
		R.drawable.img_tutorial_40_10,
		R.drawable.img_tutorial_40_11
	};

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory.
	 */
	SectionsPagerAdapter sectionsPagerAdapter;

	ViewPager viewPager;

	ImageButton nextBtn;
	ImageButton prevBtn;
	Button skipBtn;

	/**
	 * Page whose dot is highlighted; it starts at -1, which navdotSetColor ignores, so the first
	 * selection has no old dot to reset.
	 */
	int curr = -1;

	ImageView navdots[];

	int dotcolor;
	int activecolor;

	/**
	 * Page 0 and pages at or past pageImages.length have no dot and are skipped, so with 12 images
	 * pages 1 to 11 map to navdots[0] to navdots[10].
	 */
	void navdotSetColor(int i,int col){
		if (i<=0 || i>=pageImages.length) return;
		GradientDrawable sd = (GradientDrawable)navdots[i-1].getDrawable();
		sd.setColor(col);
		navdots[i-1].invalidate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are inner fragments, which the framework cannot make anew, so saved fragments
		// are not restored: the adapter makes the pages again.
		super.onCreate(null);
		setContentView(R.layout.activity_tutorial);

		viewPager = (ViewPager) findViewById(R.id.pager);
		sectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		viewPager.setAdapter(sectionsPagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The extra page past the last image closes the tutorial instead of being shown.
				if (position>=pageImages.length){
					finish();
					return;
				}
				// On the last image page the skip button reads START at 16 dp and the tutorial
				// label is removed from the layout.
				if (position==pageImages.length-1){
					skipBtn.setText("START");
					skipBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
					findViewById(R.id.tutoriallabel).setVisibility(View.GONE);
				}
				// The old dot is reset before curr moves, so only one dot carries the active
				// colour.
				navdotSetColor(curr,dotcolor);
				curr = position;
				navdotSetColor(position,activecolor);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Once a swipe is past halfway, the nearer page counts as current, so button
				// visibility follows the page the swipe is settling on.
				if (positionOffset>0.5f){
					position++;
				}
				// Alpha is 1 at rest and 0 through the middle of a swipe: offset 0 gives
				// (0.5-0.4)*10=1, offset 0.45 gives 0, and offset 0.95 gives 0.5.
				float a = Math.max(Math.abs(positionOffset-0.5f)-0.4f,0.0f)*10.0f;
				// prev stays hidden on pages 0 and 1, and next stays hidden on page 0 and on the
				// last image page.
				prevBtn.setAlpha(position<2?0.0f:a);
				nextBtn.setAlpha(position<1||position>=pageImages.length-1?0.0f:a);
			}
		});

		skipBtn = (Button)findViewById(R.id.skip);
		// This overlay view takes the touches and clicks meant for the skip button.
		View v = findViewById(R.id.skipov);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Skip does nothing while the first page is showing.
				if (viewPager.getCurrentItem()>0)
				finish();
			}
		});
		// Copies the overlay's press state onto skipBtn so the button looks pressed; returning
		// false lets the overlay's click listener still run.
		v.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch(motionEvent.getActionMasked()){
				case MotionEvent.ACTION_DOWN: skipBtn.setPressed(true);break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: skipBtn.setPressed(false);break;
				}
				return false;
			}
		});

		prevBtn = (ImageButton)findViewById(R.id.prev);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int i = viewPager.getCurrentItem();
				if (i>0)
					viewPager.setCurrentItem(i-1,true);
			}
		});
		nextBtn = (ImageButton)findViewById(R.id.next);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int i = viewPager.getCurrentItem();
				// Allows moving onto the extra page at pageImages.length, which onPageSelected
				// turns into finish.
				if (i<=pageImages.length)
					viewPager.setCurrentItem(i+1,true);
			}
		});

		DisplayMetrics d = getResources().getDisplayMetrics();
		Point screensize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screensize);
		int  dens = d.densityDpi;
		// dots is 10 dp in pixels, for example 10*480/160=30 at 480 dpi; spc is the left gap
		// before each dot, for example 1080/12-30=60 on a screen 1080 pixels wide.
		int  dots = 10 * dens / DisplayMetrics.DENSITY_DEFAULT;
		int   spc = screensize.x / pageImages.length - dots;

		dotcolor = getResources().getColor(R.color.white);
		activecolor = getResources().getColor(R.color.active);

		navdots = new ImageView[pageImages.length-1];
		LinearLayout navi = (LinearLayout) findViewById(R.id.navi);
		for(int i=0;i<pageImages.length-1;i++){
			GradientDrawable sd = new GradientDrawable();
			sd.setShape(GradientDrawable.OVAL);
			sd.setColor(dotcolor);
			ImageView navdot = new ImageView(this);
			navdot.setImageDrawable(sd);
			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(dots,dots);
			// The first dot gets no left margin, so the gaps fall only between dots.
			if(i>0)lparam.setMargins(spc,0,0,0);
			navi.addView(navdot,lparam);
			navdots[i] = navdot;
		}
	}


	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * instantiateItem returns the fragment the manager already holds for that position, or
		 * creates one through getItem.
		 */
		public Fragment findFragmentByPosition(ViewPager viewPager, int position) {
			return (Fragment)instantiateItem(viewPager, position);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			return new TutorialFragment(position);
		}

		@Override
		public int getCount() {
			// One extra trailing page; selecting it closes the tutorial.
			return pageImages.length+1;
		}
	}

	class TutorialFragment extends Fragment {
		int position;

		/**
		 * Position is kept only in a field; the activity does not let the framework recreate the
		 * fragment.
		 */
		public TutorialFragment(int position) {
			this.position = position;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Page 0 uses its own layout and jumps to page 1 when tapped; the extra page at
			// pageImages.length gets no image.
			View rootView = inflater.inflate(position==0?R.layout.activity_tutorialpage0:R.layout.activity_tutorialpage, container, false);
			if (position<pageImages.length)
				((ImageView)rootView.findViewById(R.id.image)).setImageResource(pageImages[position]);
			if (position==0){
				rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						viewPager.setCurrentItem(1,true);
					}
				});
			}
			return rootView;
		}
	}

}
