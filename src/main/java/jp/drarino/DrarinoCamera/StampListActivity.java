/*
 * Shows the stamp gallery as four swipeable pages: page 0 is a frontispiece grid, and pages 1 to 3
 * are grids of top-level effects filtered by category. Each page fragment registers with the app's
 * GalleryDataManager while resumed. Its callbacks post work to the activity's Handler, which
 * rebuilds the page's grid only when the manager's update state has changed and switches the
 * pull-to-refresh spinner from the manager's progress. Pulling to refresh asks the manager for a
 * forced update. Tapping a cell opens the detail or sub-list screen with the effect's id as the
 * "id" extra.
 */
package jp.drarino.DrarinoCamera;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StampListActivity extends Activity  {

	DaoSession daoSession;
	/**
	 * Built with the activity, so it is bound to the main thread's looper, and the fragments'
	 * posted runnables touch their views there.
	 */
	Handler handler=new Handler();
	
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. It is a
	 * {@link FragmentPagerAdapter} derivative, which
	 * keeps every loaded fragment in memory.
	 */
	SectionsPagerAdapter sectionsPagerAdapter;
	PagerTabStrip pagerTabStrip;
	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager viewPager;
	/**
	 * Strip background for each page, indexed by page position, so it needs one entry for each of
	 * the four pages the adapter reports.
	 */
	int[] stripColors=new int[]{R.color.gallery0,R.color.gallery2,R.color.gallery3,R.color.gallery1};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are inner fragments, which the framework cannot make anew, so saved fragments
		// are not restored: the adapter makes the pages again.
		super.onCreate(null);
		setContentView(R.layout.activity_stamp_list);
		
		daoSession=((AutomocamApp)getApplication()).getDaoSession();
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Create the adapter that will return a fragment for each of the
		// sections of the gallery.
		sectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = (ViewPager) findViewById(R.id.pager);
		// Gap between pages of one fortieth of the screen density, e.g. 12 px at 480 dpi.
		viewPager.setPageMargin(getResources().getDisplayMetrics().densityDpi/40);
		viewPager.setAdapter(sectionsPagerAdapter);
		pagerTabStrip=(PagerTabStrip) findViewById(R.id.strip);

		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pagerTabStrip.setBackgroundResource(stripColors[position]);
			}
 
		});

		((AutomocamApp)getApplication()).getDataManager().checkUpdate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_stamp_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_favorite:
				startActivity(new Intent(this, StampFavListActivity.class));
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A {@link FragmentPagerAdapter} for switching gallery fragments in the StampListActivity.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {


		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Find fragment by its associated position with the view pager.
		 * @param parent viewpager
		 * @param position index
		 * @return fragment
		 */
		public Fragment findFragmentByPosition(ViewPager parent,int position) {
			// instantiateItem returns the fragment the manager already holds for that position, or
			// one made through getItem, so this call may create a page.
			return (Fragment) instantiateItem(parent, position);
		}

		/**
		 * Position 0 is the frontispiece page; positions 1 to 3 become GalleryFragment sections
		 * that pick their query from this number.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			return position==0? new FrontFragment():new GalleryFragment(position);
		}

		@Override
		public int getCount() {
			// Show 4 total pages.
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
				case 0:
					return getString(R.string.title_section1).toUpperCase(l);
				case 1:
					return getString(R.string.title_section2).toUpperCase(l);
				case 2:
					return getString(R.string.title_section3).toUpperCase(l);
				case 3:
					return getString(R.string.title_section4).toUpperCase(l);
			}
			return null;
		}
	}

	/**
	 * Shared base for the pages: it keeps the data-manager link and the last drawn update state,
	 * and turns manager callbacks into main-thread work that calls setStampList only when that
	 * state moves.
	 */
	abstract class AbsGalleryFragment extends Fragment implements GalleryDataManager.UpdateListener {
		/**
		 * -1 means no list has been drawn for the current view yet, so the first update callback
		 * always rebuilds the grid.
		 */
		protected int dataState=-1;
		protected GalleryDataManager dataManager;

		public AbsGalleryFragment() {
			dataManager=((AutomocamApp)getApplication()).getDataManager();
		}

		protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,int resid){
			View rootView = inflater.inflate(resid, container, false);
			SwipeRefreshLayout refresh=(SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
			refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					((AutomocamApp)getApplication()).getDataManager().update(true);
				}
			});
			// A fresh view starts with no list, so the state is reset to force setStampList on the
			// next callback even if the manager's state is unchanged.
			dataState=-1;
			return rootView;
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
			// Called right after registering, so a page that was paused during an update shows the
			// spinner and picks up any state change it missed.
			onGalleryDataStartUpdate();
			onGalleryDataUpdated();
		}

		@Override
		public void onGalleryDataStartUpdate() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(dataManager.getUpdateProgress()>=0) {
						View v = getView();
						// The runnable may run after the fragment's view is gone, so a null view
						// is skipped.
						if (v != null) {
							SwipeRefreshLayout refresh = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
							if (refresh != null) refresh.setRefreshing(true);
						}
					}
				}
			});
		}

		@Override
		public void onGalleryDataUpdated() {
			// Checked here to avoid needless posts, and checked again inside the runnable because
			// the state may change, or an earlier post may already have drawn it, before this one
			// runs.
			if(dataManager.getUpdateState()!=dataState) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						View v=getView();
						if(v!=null) {
							int s=dataManager.getUpdateState();
							if(s!=dataState){
								dataState=s;
								setStampList(v);
							}
							// A negative progress means no update is running, so the spinner stops
							// even when the list did not change.
							if(dataManager.getUpdateProgress()<0) {
								SwipeRefreshLayout refresh = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
								if (refresh != null) refresh.setRefreshing(false);
							}
						}
					}
				});
			}

		}

		protected abstract void setStampList(View v);
	}

	/**
	 * A gallery fragment containing a GridView.
	 */
	public class GalleryFragment extends AbsGalleryFragment {
		/**
		 * The section number of this fragment.
		 */
		int sectionNumber;
		/**
		 * Takes the page position, 1 to 3, which selects the category and the new-mark background
		 * in setStampList.
		 */
		public GalleryFragment(int sectionNumber) {
			this.sectionNumber=sectionNumber;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			return createView(inflater, container, savedInstanceState,R.layout.fragment_stamp_list);
		}

		@Override
		protected void setStampList(final View view){
			final Context context=view.getContext();
			final Point size=new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			int dpi=getResources().getDisplayMetrics().densityDpi;
			// Columns are about three quarters of an inch wide; e.g. 1080 px at 480 dpi gives
			// 1080/360 = 3 columns.
			final int numColumns=Math.round(size.x / (0.75f * dpi));
			// Splits the width into cells, less a gap of dpi/80 each; for the example,
			// (1080+6)/3-6 = 356 px.
			int cellwidth=(size.x+dpi/80)/numColumns-dpi/80;

			EffectDao stampDao=daoSession.getEffectDao();
			QueryBuilder<Effect> qb = stampDao.queryBuilder();
			WhereCondition cond=null;
			int bg=0;
			// Section 1 shows category 3, section 2 shows category 4, and section 3 shows
			// categories 1 and 2; each gets its own new-mark background.
			switch(sectionNumber){
				case 1:
					cond=EffectDao.Properties.Category.eq(3);
					bg=R.drawable.newbg2;
					break;
				case 2:
					cond=EffectDao.Properties.Category.eq(4);
					bg=R.drawable.newbg3;
					break;
				case 3:
					cond=new WhereCondition.StringCondition("category in (1,2)");
					bg=R.drawable.newbg1;
					break;
			}
			final int newbg=bg;
			// Only top-level entries (parent id 0) in PNG format, newest change first.
			List<Effect> stampList=qb.where(qb.and(cond, EffectDao.Properties.Parentid.eq(0)
					,new WhereCondition.StringCondition("(type&"+GalleryDataManager.FXTYPE_FORMAT_MASK+")="+GalleryDataManager.FXTYPE_FORMAT_PNG)))
					.orderDesc(EffectDao.Properties.Modified).list();
			StampAdapter adapter=new StampAdapter(context,stampList,cellwidth,R.layout.stamp_list_item){
				StampAdapter.ViewPool downloadedPanePool=new ViewPool(R.layout.downloaded_item){
					@Override
					public View check(boolean add,FrameLayout parent,int id) {
						View v=super.check(add,parent,id);
						// Brought to the front so the downloaded mark draws over the other marks
						// in the cell's FrameLayout.
						if(v!=null) v.bringToFront();
						return v;
					}
				};
				StampAdapter.ViewPool newPanePool=new ViewPool(R.layout.newmark){
					@Override
					public View check(boolean add,FrameLayout parent,int newbg) {
						View v=super.check(add,parent,R.id.newmark);
						if(v!=null){
							View vi=v.findViewById(R.id.image);
							vi.setBackgroundResource(newbg);
						}
						return v;
					}
				};
				// Thirty days before now; the long literals keep 30*86400000 = 2,592,000,000 from
				// overflowing int.
				Date newdate=new Date(System.currentTimeMillis()-30l*86400000l);
				StampAdapter.ViewPool morePanePool=new ViewPool(R.layout.moremark);
				@Override
				protected void arrangeView(final Effect item,View view,ImageButton btn){
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent;
							// An effect with children opens its sub-list; one without children
							// opens the detail screen.
							if(item.getChildren().isEmpty()){
								intent=new Intent(context, StampDetailActivity.class);
							}else{
								intent=new Intent(context, StampSublistActivity.class);
							}
							intent.putExtra("id", item.getId());
							startActivity(intent);
						}
					});
					newPanePool.check(item.getCreated().after(newdate),(FrameLayout)view,newbg);
					boolean more=!item.getChildren().isEmpty();
					morePanePool.check(more,(FrameLayout)view,R.id.moremark);
					// The downloaded mark appears only on childless effects whose favorite count
					// is above zero, so it never shares a cell with the more mark.
					downloadedPanePool.check(!more && item.getFavorite()>0,(FrameLayout)view,R.id.downloaded);
				}
			};
			GridView grid = (GridView) view.findViewById(R.id.gridView);
			// The first visible position is kept across the adapter swap, so a refresh does not
			// jump the grid back to the top.
			int p=grid.getFirstVisiblePosition();
			grid.setNumColumns(numColumns);
			grid.setAdapter(adapter);
			grid.setSelection(p);
		}
	}

	public class FrontFragment extends AbsGalleryFragment {
		public FrontFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			return createView(inflater, container, savedInstanceState,R.layout.fragment_stamp_list);
		}

		/**
		 * One grid cell: stamp is null for an empty pad cell; type 0 shows the whole image, type 1
		 * its left half and type 2 its right half.
		 */
		class Holder{
			Effect stamp;
			int type;
			public Holder(Effect stamp, int type) {
				this.stamp = stamp;
				this.type = type;
			}
		}

		@Override
		protected void setStampList(final View view){
			final Context context=view.getContext();
			final Point size=new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			int dpi=getResources().getDisplayMetrics().densityDpi;
			// Cells are half again as wide as on the gallery pages, with never fewer than two
			// columns; e.g. 1080 px at 480 dpi gives round(1080/540) = 2.
			int numColumns=Math.max(2,Math.round(size.x / (0.75f * dpi * 1.5f)));
			final int cellwidth=size.x / numColumns;
			// Height keeps the 32:20 ratio of the 320 by 200 halves cut below; a 540 px cell gets
			// 337 px.
			final int cellheight=cellwidth*20/32;

			EffectDao stampDao=daoSession.getEffectDao();
			List<Effect> stampList=stampDao.queryBuilder().where(new WhereCondition.StringCondition("type & "+GalleryDataManager.FXTYPE_FRONTISPIECE+" = "+GalleryDataManager.FXTYPE_FRONTISPIECE)).orderDesc(EffectDao.Properties.Priority).list();
			BitmapFactory.Options options=new BitmapFactory.Options();
			// Only the image size is read here; no pixels are decoded.
			options.inJustDecodeBounds=true;
			final ArrayList<Holder> celllist=new ArrayList<Holder>();
			// empty cells left before wide images, filled by later narrow images
			ArrayDeque<Holder> que=new ArrayDeque<Holder>();
			for(Effect stamp : stampList){
				if(stamp.getInfo().getFrontispiece()!=null) {
					BitmapFactory.decodeStream(new ByteArrayInputStream(stamp.getInfo().getFrontispiece()),null,options);
					if(options.outWidth<=0) continue;
					// Images under 400 px wide take one cell and fill the oldest queued pad cell
					// first; wider images take two cells, split into halves.
					if(options.outWidth<400) {
						if (!que.isEmpty()) {
							Holder h=que.removeFirst();
							h.stamp=stamp;
						}else {
							celllist.add(new Holder(stamp, 0));
						}
					}else{
						// A wide image must not start in the last column, or its halves would fall
						// on two rows. With 3 columns and 2 cells placed, 2%3 = 2 meets 3-1, so a
						// pad cell goes at index 2, the halves go at 3 and 4, and the next narrow
						// image fills index 2.
						if(celllist.size()%numColumns>=numColumns-1){
							Holder h=new Holder(null,0);
							celllist.add(h);
							que.addLast(h);
						}
						celllist.add(new Holder(stamp,1));
						celllist.add(new Holder(stamp,2));
					}
				}
			}
			ArrayAdapter<Holder> adapter=new ArrayAdapter<Holder>(context,android.R.layout.simple_expandable_list_item_1,celllist){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view=convertView;
					if(view==null) {
						view = LayoutInflater.from(context).inflate(R.layout.stamp_list_item, null);
						AbsListView.LayoutParams layoutParams=new AbsListView.LayoutParams(cellwidth,cellheight);
						view.setLayoutParams(layoutParams);
					}
					ImageButton btn=(ImageButton)view.findViewById(R.id.imageButton19);
					final Holder item=getItem(position);
					// A recycled view may carry an old image and listener, so a pad cell clears
					// both.
					if(item.stamp==null){
						btn.setImageBitmap(null);
						btn.setOnClickListener(null);
					}else {
						if (item.stamp.getInfo().getFrontispiece() != null) {
							try {
								Bitmap bitmap;
								ByteArrayInputStream inputStream=new ByteArrayInputStream(item.stamp.getInfo().getFrontispiece());
								if(item.type==0){
									bitmap=BitmapFactory.decodeStream(inputStream);
								}else{
									BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, true);
									// The halves are cut as 320 by 200 regions, the left from x 0
									// to 320 and the right from 320 to 640.
									bitmap = decoder.decodeRegion(item.type == 1 ? new Rect(0, 0, 320, 200) : new Rect(320, 0, 640, 200), null);
									decoder.recycle();
								}
								btn.setImageBitmap(bitmap);
							} catch (Exception e) {
								btn.setImageBitmap(null);
							}
						}
						// Both halves of a wide image open the same effect.
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, StampDetailActivity.class);
								intent.putExtra("id", item.stamp.getId());
								startActivity(intent);
							}
						});
					}
					return view;
				}
			};
			GridView grid = (GridView) view.findViewById(R.id.gridView);
			int p=grid.getFirstVisiblePosition();
			grid.setNumColumns(numColumns);
			// No spacing, so the two halves of a wide image meet without a seam.
			grid.setHorizontalSpacing(0);
			grid.setVerticalSpacing(0);
			grid.setAdapter(adapter);
			grid.setSelection(p);
		}
	}
}
