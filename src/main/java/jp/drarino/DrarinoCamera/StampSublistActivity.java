/*
 * Lists the children of one effect, whose id comes from the "id" extra, as a grid colored by the
 * parent's category. The activity registers with the app's GalleryDataManager while resumed. Each
 * callback posts to the main-thread Handler, which calls update to rebuild the grid only when the
 * manager's update state has changed, and which stops the refresh spinner once progress turns
 * negative. update closes the screen when the parent can no longer be loaded.
 */
package jp.drarino.DrarinoCamera;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class StampSublistActivity extends Activity implements GalleryDataManager.UpdateListener {
	SwipeRefreshLayout refresh;
	GridView gridView;
	Handler handler=new Handler();
	GalleryDataManager dataManager;
	int newbg;// news rectangle background
	/**
	 * -1 means nothing has been drawn yet, so the first callback after onResume always builds the
	 * grid.
	 */
	int dataState=-1;// current data state
	/**
	 * Stays -1 when the intent carries no id.
	 */
	long parentId;// effects parent id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stamp_sublist);
		dataManager=((AutomocamApp)getApplication()).getDataManager();
		parentId=getIntent().getLongExtra("id",-1);
		gridView=(GridView)findViewById(R.id.gridView);
		refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				((AutomocamApp)getApplication()).getDataManager().update(true);
			}
		});
		dataState=-1;
	}

	void update(){
		//欄数設定
		final Point size=new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int dpi=getResources().getDisplayMetrics().densityDpi;
		// Uses the same column rule as the gallery pages: e.g. 1080 px at 480 dpi gives 3 columns
		// of 1086/3-6 = 356 px.
		final int numColumns=Math.round(size.x / (0.75f * dpi));
		int cellwidth=(size.x+dpi/80)/numColumns-dpi/80;

		Effect parent=dataManager.loadEffect(parentId,false);
		// A parent that no longer loads ends the screen instead of showing an empty grid.
		if(parent==null) finish();
		else {
			// set action bar
			ActionBar bar=getActionBar();
			bar.setTitle(parent.getName());
			bar.setDisplayHomeAsUpEnabled(true);

			// rectangle background for unread
			newbg=R.drawable.newbg1;
			int bg=R.color.gallery1;
			// Categories 3 and 4 get their own colors and new-mark backgrounds; any other category
			// keeps the defaults set above.
			switch (parent.getCategory()) {
				case 3:
					newbg=R.drawable.newbg2;
					bg=R.color.gallery2;
					break;
				case 4:
					newbg=R.drawable.newbg3;
					bg=R.color.gallery3;
					break;
			}
			findViewById(R.id.stmpListRelatevLayout).setBackgroundResource(bg);

			// set stamp list on grid view
			List<Effect> stampList=parent.getChildren();
			// When the folder flag is clear, the parent itself is listed among its children; a copy
			// is made so the parent's own child list is not changed.
			if((parent.getType()&GalleryDataManager.FXTYPE_FOLDER)==0) {
				ArrayList<Effect> tmp = new ArrayList<Effect>(stampList);
				tmp.add(parent);
				stampList=tmp;
			}
			// Sorts newest modification first; t2 is compared to t to reverse the natural order.
			Collections.sort(stampList,new Comparator<Effect>() {
				@Override
				public int compare(Effect t, Effect t2) {
					return t2.getModified().compareTo(t.getModified());
				}
			});
			StampAdapter adapter=new StampAdapter(this,stampList,cellwidth,R.layout.stamp_list_item){
				StampAdapter.ViewPool downloadedPanePool=new ViewPool(R.layout.downloaded_item){
					@Override
					public View check(boolean add,FrameLayout parent,int id){
						View v=super.check(add,parent,id);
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
				Date newdate=new Date(System.currentTimeMillis()-30l*86400000l);
				StampAdapter.ViewPool morePanePool=new ViewPool(R.layout.moremark);
				@Override
				protected void arrangeView(final Effect item,View view,ImageButton btn){
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent;
							// The parent, when listed among its own children, opens its detail
							// screen instead of this sub-list again.
							boolean leaf=item.getChildren().isEmpty() || item.getId()==parentId;
							if(leaf){
								intent=new Intent(getContext(), StampDetailActivity.class);
							}else{
								intent=new Intent(getContext(), StampSublistActivity.class);
							}
							intent.putExtra("id", item.getId());
							startActivity(intent);
						}
					});
					// The more mark follows the same rule, so the parent's own cell never shows
					// it.
					boolean more=!item.getChildren().isEmpty() && item.getId()!=parentId;
					morePanePool.check(more,(FrameLayout)view,R.id.moremark);
					// Passes the category's new-mark background chosen in update; the check
					// override uses it on the mark's image.
					newPanePool.check(item.getCreated().after(newdate),(FrameLayout)view,StampSublistActivity.this.newbg);
					downloadedPanePool.check(!more && item.getFavorite()>0,(FrameLayout)view,R.id.downloaded);
				}
			};
			// Keeps the scroll position across the adapter swap.
			int p=gridView.getFirstVisiblePosition();
			gridView.setNumColumns(numColumns);
			gridView.setAdapter(adapter);
			gridView.setSelection(p);
		}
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
		// Called on resume so that any state change missed while paused redraws the grid.
		onGalleryDataUpdated();
	}

	@Override
	public void onGalleryDataStartUpdate() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(dataManager.getUpdateProgress()>=0) {
					refresh.setRefreshing(true);
				}
			}
		});
	}

	@Override
	public void onGalleryDataUpdated() {
		if(dataManager.getUpdateState()!=dataState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					int s=dataManager.getUpdateState();
					if(s!=dataState){
						dataState=s;
						update();
					}
					// A negative progress means no update is running, so the spinner stops whether
					// or not the list changed.
					if(dataManager.getUpdateProgress()<0) {
						refresh.setRefreshing(false);
					}
				}
			});
		}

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
}
