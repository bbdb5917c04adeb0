/*
 * Binds a list of Effect records to square grid cells: getView inflates or reuses a cell, decodes
 * its thumbnail into the cell's image button, then hands the cell to the subclass's arrangeView
 * for each screen's own behaviour. Thumbnail bytes come first from the info record's second
 * thumbnail, then from the effect's own. Bytes that fail to decode are cleared, flagged as broken
 * and saved, so later binds skip them. ViewPool is a last-in-first-out cache of views inflated
 * from one layout, and its check attaches or detaches a view by id in a frame.
 */
package jp.drarino.DrarinoCamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.List;

abstract class StampAdapter extends ArrayAdapter<Effect> {
	/**
	 * Called at the end of every getView, for fresh and recycled cells alike, so listeners and
	 * visibility set here must be set again on each call.
	 */
	protected abstract void arrangeView(Effect item, View convertView, ImageButton btn);


	/**
	 * 画面から消えたVIEWは次に再表示されるまで使わない。それで使いまわして高速化するためのプール
	 */
	public class ViewPool {
		ArrayDeque<View> pool = new ArrayDeque<View>();
		int resid;

		public ViewPool(int resid) {
			this.resid = resid;
		}

		// プールにVIEWが有ればそれを返す
		public View get() {
			View view;
			if (pool.isEmpty()) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(resid, null);
			} else
				view = pool.removeLast();
			return view;
		}

		// 不要になったVIEWをプールに戻す
		public void retrieve(View v) {
			pool.addLast(v);
		}

		// 指定したVIEWが現在表示されているか確認する
		// add true: 表示されていなければprovidedFrameに加える
		// add false: 表示されていればprovidedFrameから取り除く
		// add trueなら表示中のVIEW、falseならnullを返す
		public View check(boolean add, FrameLayout providedFrame, int id) {
			View v = providedFrame.findViewById(id);
			if (add) {
				if (v == null) {
					v = get();
					providedFrame.addView(v);
				}
			} else {
				if (v != null) {
					providedFrame.removeView(v);
					retrieve(v);
					v = null;
				} else
					return null;
			}
			return v;
		}
	}

	public StampAdapter(Context context, List<Effect> items, int cellwidth, int celllayout) {
		// The layout resource given to ArrayAdapter is not used for display, because getView
		// inflates celllayout itself.
		super(context, android.R.layout.simple_expandable_list_item_1, items);
		this.cellwidth = cellwidth;
		this.celllayout = celllayout;
	}

	int cellwidth;
	int celllayout;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(celllayout, null);
			// Cells are squares of cellwidth pixels; the params are set only on fresh inflation,
			// so a recycled cell keeps the ones it already has. The cell layout's root must be a
			// FrameLayout for the cast below.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(cellwidth, cellwidth);
			FrameLayout frame = (FrameLayout)convertView;
			frame.setLayoutParams(layoutParams);
		}
		ImageButton btn = (ImageButton)convertView.findViewById(R.id.imageButton19);
		final Effect item = getItem(position);
		final EffectInfo ei = item.getInfo();
		Bitmap bitmap = null;
		if (ei.getThumbnail2()!=null) {
			InputStream is = new ByteArrayInputStream(ei.getThumbnail2());
			bitmap = BitmapFactory.decodeStream(is);
			if (bitmap == null) {
				// 壊れたサムネイルを破棄して印を付ける
				ei.setThumbnail2(null);
				// The broken-image flag is set on the type when a stored thumbnail fails to decode;
				// the bad bytes are cleared and saved so they are not decoded again.
				item.setType(item.getType() | GalleryDataManager.FXTYPE_BROKENIMAGE);
				ei.update();
				item.update();
			}
		}
		if (bitmap == null && item.getThumbnail() != null) {
			InputStream is = new ByteArrayInputStream(item.getThumbnail());
			bitmap = BitmapFactory.decodeStream(is);
			if (bitmap == null) {
				item.setThumbnail(null);
				item.setType(item.getType() | GalleryDataManager.FXTYPE_BROKENIMAGE);
				item.update();
			}
		}
		// A null bitmap here clears any image left on a recycled cell.
		btn.setImageBitmap(bitmap);

		arrangeView(item, convertView, btn);
		return convertView;
	}
}
