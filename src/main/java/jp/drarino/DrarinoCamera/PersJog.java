/*
 * A circular control with a draggable thumb inside the circle and a rotatable ring around it. The
 * thumb position is kept both as pixels relative to the centre (thumbx, thumby) and as polar
 * values: thumba in radians and thumbr as a 0 to 1 fraction of radius. The ring angle is rotate,
 * in radians. set converts polar values to pixels using the radius fixed in onLayout, so values
 * set before the first layout place the thumb at the centre. Each drag updates the values, redraws
 * and notifies the listener with EVENT_JOG or EVENT_RING.
 */
package jp.drarino.DrarinoCamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class PersJog extends View {
	/**
	 * Half-width in dp of the square around the thumb that starts a thumb drag.
	 */
	static final float THUMBSIZE = 22f;
	static final int EVENT_JOG = 1;
	static final int EVENT_RING = 2;
	static final int EVENT_PERS = 4;
	static final float RINGBORDER = 7.0f; // dp
	
	float thumba;
	float thumbr;
	float thumbx = 0;
	float thumby = 0;
	float rotate = 0;
	
	float centerx;
	float centery;
	
	int trackmode = 0;
	static final int TRACK_THUMB = 1;
	static final int TRACK_RING = 2;
	
	float radius;
	float thumbsize;
	
	float dx;
	float dy;
	
	Paint paint = new Paint();
	Path path = new Path();
	
	PersJogEventListener eventListener = null;
	
	float density;
	Bitmap thumb;
		
	public PersJog(Context context, AttributeSet attr) {
		super(context,attr);
		
		// Scale factor from dp to pixels, 1.0 at 160 dpi.
		density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		
		thumb = BitmapFactory.decodeResource(getResources(), R.drawable.tab3d);
		thumbsize = THUMBSIZE * density;
	}

	public interface PersJogEventListener {
		public void onPersJogChange(int event);
	}

	public float getRotA() {
		return thumba;
	}
	
	public float getRotR() {
		return thumbr;
	}

	public float getRoll() {
		return rotate;
	}

	public void setEventListener(PersJogEventListener listener) {
		eventListener = listener;
	}
	
	public void set(float rota, float rotr,float roll) {
		// Java's % keeps the sign, so angles are reduced into (-2π, 2π) rather than [0, 2π).
		thumba = rota % (float)(Math.PI*2.0);
		thumbr = Math.max(0,Math.min(rotr, 1));
		rotate = roll % (float)(Math.PI*2.0);
		thumbx = FloatMath.cos(thumba) * thumbr * radius; 
	    thumby = FloatMath.sin(thumba) * thumbr * radius;
    	Log.i("PersJog", "set: "+thumbx + "," + thumby);
    	invalidate();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (changed) {
			centerx = (float)(right-left) / 2;
			centery = (float)(bottom-top) / 2;
			// The radius is half the shorter side. The marker triangle is built in dp, so onDraw
			// can draw it after scaling by density.
			radius = Math.min(centerx, centery);
			
			float iradius = radius/density;  // convert to dp
			path.reset();
			path.moveTo(iradius-1, -RINGBORDER);
			path.lineTo(iradius+RINGBORDER*2, 0);
			path.lineTo(iradius-1, RINGBORDER);
			path.close();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		canvas.translate(centerx,centery);
		
		canvas.save();
		canvas.scale(density, density);
		float iradius = radius/density;  // convert to dp
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(255,96,96,96));
		paint.setStrokeWidth(RINGBORDER*2);
		// The ring stroke is 14 dp wide and centred 7 dp outside the radius, so it fills the band
		// just outside the circle where ring touches start.
		canvas.drawCircle(0,0,iradius+RINGBORDER,paint);
		paint.setColor(Color.argb(255,255,255,255));
		paint.setStrokeWidth(2);
		canvas.drawCircle(0,0,iradius-1,paint);
		paint.setStyle(Paint.Style.FILL);
		// Only the marker triangle turns with the ring angle, converted here from radians to
		// degrees.
		canvas.rotate(rotate * 180 / (float)Math.PI);
		canvas.drawPath(path, paint);
		
		canvas.restore();
		
		float scale = (80*density)/thumb.getDensity();

		canvas.drawBitmap(thumb, thumbx - thumb.getWidth() * scale,
				thumby - thumb.getHeight() * scale, paint);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float[] point = { event.getX(0) - centerx, event.getY(0) - centery };

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (Math.abs(thumbx - point[0]) < thumbsize
					&& Math.abs(thumby - point[1]) < thumbsize) {
				dx = thumbx - point[0];
				dy = thumby - point[1];
				trackmode = TRACK_THUMB;
			} else {
				// Touches outside the thumb box but inside the circle start nothing. Outside the
				// circle, the start angle is kept in dx and used as the reference for ring deltas.
				if (point[0] * point[0] + point[1] * point[1] > radius * radius) {
					dx = (float) Math.atan2(point[1],point[0]);
					trackmode = TRACK_RING;
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			switch (trackmode) {
			case TRACK_THUMB:
		        thumbx = point[0] + dx;
		        thumby = point[1] + dy;
		        float r = FloatMath.sqrt(thumbx * thumbx + thumby * thumby);
		        // Clamps the thumb to the circle. With radius 100 and a drag to (120, 160), r =
		        // 200, so both coordinates scale by 0.5 to (60, 80), giving thumbr = 1.
		        if (r > radius) {
		        	r = radius / r;
		        	thumbx *= r;
		        	thumby *= r;
		        	r = radius;
		        }
		        thumba = (r != 0) ? (float)Math.atan2(thumby, thumbx) : 0;
		        thumbr = r/radius;
		        invalidate();
		        if (eventListener != null) {
		        	eventListener.onPersJogChange(EVENT_JOG);
		        }

				break;
			case TRACK_RING:
				if (point[1] != 0 || point[0] != 0) {
					float n=(float)Math.atan2(point[1], point[0]);
					// Adds the angle change since the last move, then moves the reference angle
					// on.
					rotate += n-dx;
					dx = n;
					invalidate();
			        if (eventListener != null) {
			        	eventListener.onPersJogChange(EVENT_RING);
			        }
				}
				break;
			}
			break;

		case MotionEvent.ACTION_UP:
			// Falls through to ACTION_CANCEL, so both end any tracking; a touch that started no
			// drag counts as a click.
			if (trackmode == 0) performClick();	// アクセサビリティ
		case MotionEvent.ACTION_CANCEL:
			trackmode = 0;
			break;		
		}
		
		return true;
	}
	
	@Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
	
}
