package jp.drarino.DrarinoCamera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar laid along its height: the horizontal bar is measured and drawn with width and height
 * swapped and turned a quarter clockwise, so progress 0 is at the top and the maximum at the bottom.
 */
public class VerticalSeekBar extends SeekBar {

	OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swaps width and height so SeekBar lays its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// Measured with the specs swapped, then swapped back: a bar 40 wide and 400 high measures
		// as a 400 by 40 SeekBar.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(90);
		// After the quarter turn the bar lies left of the view. Moving it by the view's width
		// along the turned axis brings it back in.
		c.translate(0, -getWidth());
		super.onDraw(c);
	}

	// Kept here, not handed to SeekBar: a drag is reported from onTouchEvent with fromUser true,
	// and setting the bar from code reports nothing.
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Falls through to ACTION_MOVE so the press itself moves the thumb. A listener must be
			// set before the first touch.
			listener.onStartTrackingTouch(this);
		case MotionEvent.ACTION_MOVE:
			int last = getProgress();
			// With max 100 and height 400, a touch at y 300 gives progress 75.
			setProgressAndThumb((int) (getMax() * event.getY() / getHeight()));
			if (getProgress() != last) {
				listener.onProgressChanged(this, getProgress(), true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			listener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	public void setProgressAndThumb(int progress) {
		setProgress(progress);
		// SeekBar places the thumb along its real width; sizing it again places it along the height.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
