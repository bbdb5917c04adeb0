/*
 * Stand-in for the display surface behind android.view.SurfaceView, which Robolectric does not
 * create; it replaces Robolectric's ShadowSurfaceView. As on a device, the surface exists while the
 * view is attached, visible and laid out with a size, checked before each draw of the window: the
 * holder's callbacks hear surfaceCreated and surfaceChanged with that size, surfaceChanged again on
 * each size change, and surfaceDestroyed when it goes. lockCanvas draws into a new ARGB bitmap of the
 * surface's size; unlockCanvasAndPost keeps it as what the surface shows, which posted(view) gives.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;

@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowView implements ViewTreeObserver.OnPreDrawListener {

	@RealObject
	SurfaceView view;

	final Holder holder = new Holder();
	int width, height;
	Bitmap locked;
	volatile Bitmap shown;

	/** What the view's surface last posted, or null. */
	public static Bitmap posted(SurfaceView view) {
		return ((SurfaceStandIn) Shadow.extract(view)).shown;
	}

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		view.getViewTreeObserver().addOnPreDrawListener(this);
	}

	@Implementation
	protected void onDetachedFromWindow() {
		view.getViewTreeObserver().removeOnPreDrawListener(this);
		resize(0, 0);
	}

	@Override
	public boolean onPreDraw() {
		if (view.getVisibility() == View.VISIBLE) {
			resize(view.getWidth(), view.getHeight());
		} else {
			resize(0, 0);
		}
		return true;
	}

	void resize(int w, int h) {
		if (w == 0 || h == 0) {
			w = h = 0;
		}
		if (w == width && h == height) {
			return;
		}
		boolean existed = width > 0;
		width = w;
		height = h;
		SurfaceHolder.Callback[] callbacks = holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]);
		for (SurfaceHolder.Callback c : callbacks) {
			if (w == 0) {
				c.surfaceDestroyed(holder);
			} else if (!existed) {
				c.surfaceCreated(holder);
			}
		}
		if (w > 0) {
			for (SurfaceHolder.Callback c : callbacks) {
				c.surfaceChanged(holder, holder.getRequestedFormat(), w, h);
			}
		}
	}

	class Holder extends ShadowSurfaceView.FakeSurfaceHolder {

		@Override
		public Canvas lockCanvas() {
			if (width == 0) {
				return null;
			}
			locked = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return new Canvas(locked);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// The canvas argument is ignored here, unlike Android's Surface, which throws if it is
			// not the canvas lockCanvas returned.
			shown = locked;
		}
	}
}
