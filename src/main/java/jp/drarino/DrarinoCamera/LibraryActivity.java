/*
 * Shows the images in the external media store as a grid of square thumbnails, most recently
 * modified first. Tapping one opens EditorActivity with that image's id and orientation.
 * GridAdapter binds cursor rows to recycled ImageViews and starts a LoadThumbTask for each newly
 * bound id. The task loads, crops and rotates the thumbnail off the UI thread and stores it in the
 * shared thumbnailCache. Each ViewHolder carries its current id, so a task whose view has since
 * been rebound discards its result.
 */
package jp.drarino.DrarinoCamera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

public class LibraryActivity extends Activity {

GridView gridView;
LruCache<Long,Bitmap> thumbnailCache;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_library);
	
	gridView = (GridView)findViewById(R.id.gridView);
	
	// The budget is 40 MiB counted in bitmap bytes, since sizeOf returns row bytes times height
	// rather than one per entry.
	thumbnailCache = new LruCache<Long,Bitmap>(1024*1024*40) {
		@Override
		protected int sizeOf(Long key,Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	
	Cursor c = getContentResolver().query(Media.EXTERNAL_CONTENT_URI,null,null,null,Media.DATE_MODIFIED + " desc");
	
	Point point = new Point();
	getWindowManager().getDefaultDisplay().getSize(point);
	int dpi = getResources().getDisplayMetrics().densityDpi;
	
	// Columns aim at cells about 0.6 inch wide, and the cell size leaves dpi/80 pixels between
	// neighbours, so n cells and n-1 gaps fill the width. For a 1080 px screen at 480 dpi,
	// 1080/288 = 3.75 rounds to 4 columns, and (1080+6)/4 - 6 = 265 px per cell.
	int ncells = Math.round(point.x/(0.6f*dpi));
	int size = (point.x+dpi/80)/ncells - dpi/80;
	
	gridView.setAdapter(new GridAdapter(this, c, size, size));
	gridView.setNumColumns(ncells);
	
	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ViewHolder holder = (ViewHolder)view.getTag();
			final Intent intent = new Intent(LibraryActivity.this,EditorActivity.class);
			intent.putExtra("id", holder.id);
			intent.putExtra("orientation", holder.ori);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
    });
	
}

@Override
protected void onDestroy() {
	// Closing the cursor also stops the adapter from watching it.
	((CursorAdapter)gridView.getAdapter()).changeCursor(null);
	super.onDestroy();
}

class GridAdapter extends CursorAdapter {

	Context context;
	private int width;
	private int height;
	int indexId;
	int indexOri;
	
	public GridAdapter(Context context, Cursor cursor, int w, int h) {
		super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
		this.context = context;
		this.width = w;
		this.height = h;
		// Column positions are looked up once here and reused for every row in bindView.
		indexId = cursor.getColumnIndex(Media._ID);
		indexOri = cursor.getColumnIndex(Media.ORIENTATION);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		long id = cursor.getLong(indexId);
		ViewHolder holder = (ViewHolder) view.getTag();
		// A recycled view already showing this id keeps its image and starts no task.
		if (holder.id != id) {
			holder.id = id;
			holder.ori = cursor.getInt(indexOri);
			// Clearing first stops the previous row's thumbnail from showing while the new one
			// loads.
			holder.imageView.setImageBitmap(null);
			LoadThumbTask task = new LoadThumbTask(holder);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		final ImageView imageView = new ImageView(this.context);
		holder.imageView = imageView;
		imageView.setTag(holder);
		imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}

}

class LoadThumbTask extends AsyncTask<ViewHolder, Integer, Bitmap> {

	ViewHolder holder;
	long id;

	public LoadThumbTask(ViewHolder holder) {
		this.holder = holder;
		// The id is captured now, so later checks can tell whether the holder has been rebound to
		// another image.
		id = holder.id;
	}

	@Override
	protected Bitmap doInBackground(ViewHolder... holder) {
		Bitmap bmp = null;
		if (this.holder.id == id) {
			bmp = thumbnailCache.get(id);
			if (bmp == null) {
				ContentResolver cr = getContentResolver();
				try {
					Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
					Matrix mat = new Matrix();
					mat.postRotate(this.holder.ori);
					// Takes the largest centred square, then rotates it by the stored orientation;
					// a 96x128 thumbnail gives w = 96 and offsets (0, 16).
					int w = Math.min(thumbnail.getWidth(),thumbnail.getHeight());
					bmp = Bitmap.createBitmap(thumbnail, (thumbnail.getWidth()-w)/2,
							(thumbnail.getHeight()-w)/2, w,w, mat, true);
				    thumbnailCache.put(id,bmp);
				} catch(Exception e) {
					bmp = null;
				}
			}
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Checked again because the view may have been recycled while the load ran.
		if (this.holder.id == id) {
			holder.imageView.setImageBitmap(result);
		}
	}

}

}
