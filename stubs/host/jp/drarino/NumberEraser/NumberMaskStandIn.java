/*
 * Stand-in for the native library NumberEraser (libNumberEraser), the plate detector and masker that
 * NumberMask loads and calls through its native methods; the library can't be had. A Robolectric shadow
 * of NumberMask: its static initializer loads nothing, and each native method does plain work on the
 * picture's pixels. It detects plainly: a plate is a connected region of light pixels (each channel at
 * least 160) whose bounding box is at least 24 px wide, 1.5 to 6 times as wide as high and clear of the
 * picture's edge. Its outline is that box, with a frame when light pixels fill 60% of it. The scale
 * factor that detect is given is ignored. It lies in NumberMask's package, which Robolectric instruments,
 * to reach the contour's fields; it is itself kept out of instrumentation.
 */
package jp.drarino.NumberEraser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(NumberMask.class)
@DoNotInstrument
public class NumberMaskStandIn {
	private static final int FRAME = 0x100;
	private static final AtomicLong handles = new AtomicLong();
	private static final Map<Long, Picture> pictures = new ConcurrentHashMap<Long, Picture>();
	private static final Map<Long, Outline> outlines = new ConcurrentHashMap<Long, Outline>();

	@RealObject
	NumberMask mask;

	/** The picture's pixels and the state of a detection running on it. */
	static class Picture {
		int w, h;
		int[] px;
		volatile float progress;
		volatile boolean broken;
	}

	/** A contour's outline (four x,y pairs), its bounds and its mask rect on the picture. */
	static class Outline {
		Picture pic;
		float[] points;
		Rect bounds, maskrect;
	}

	/** A region of light pixels: its bounding box and how many pixels it has. */
	static class Region {
		Rect box;
		int n;
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static long _create(Bitmap src) {
		if (src == null) return 0;
		Picture p = new Picture();
		p.w = src.getWidth();
		p.h = src.getHeight();
		p.px = new int[p.w * p.h];
		src.getPixels(p.px, 0, p.w, 0, 0, p.w, p.h);
		long handle = handles.incrementAndGet();
		pictures.put(handle, p);
		return handle;
	}

	@Implementation
	protected static void _delete(long instance) {
		pictures.remove(instance);
	}

	@Implementation
	protected static void _deleteContour(long instance) {
		outlines.remove(instance);
	}

	@Implementation
	protected static void breakProc(long instance) {
		Picture p = pictures.get(instance);
		if (p != null) p.broken = true;
	}

	@Implementation
	protected static float detectProgress(long instance) {
		Picture p = pictures.get(instance);
		return p == null ? 0 : p.progress;
	}

	@Implementation
	protected List<NumberMask.Contour> _detect(long instance, float scalefactor) {
		Picture p = pictures.get(instance);
		p.broken = false;
		List<Region> found = regions(p, new Rect(0, 0, p.w, p.h), true);
		List<NumberMask.Contour> contours = new ArrayList<NumberMask.Contour>();
		if (p.broken) return contours;
		for (Region r : found) {
			NumberMask.Contour c = mask.newContour(new Rect(r.box));
			c.jniInstance = handles.incrementAndGet();
			if (r.n * 10 >= r.box.width() * r.box.height() * 6) c.maskmode |= FRAME;
			outline(c, p, corners(r.box));
			contours.add(c);
		}
		return contours;
	}

	@Implementation
	protected boolean _findOutline(NumberMask.Contour contour, Rect rect) {
		Picture p = pictures.get(mask.jniInstance);
		Rect clip = new Rect(0, 0, p.w, p.h);
		if (!clip.intersect(rect)) return false;
		Region best = null;
		for (Region r : regions(p, clip, false))
			if (best == null || r.n > best.n) best = r;
		if (contour.jniInstance == 0) contour.jniInstance = handles.incrementAndGet();
		contour.maskmode = best != null ? contour.maskmode | FRAME : contour.maskmode & ~FRAME;
		outline(contour, p, corners(best != null ? best.box : rect));
		return true;
	}

	@Implementation
	protected static boolean _setOutline(NumberMask.Contour contour, float[] points) {
		Outline o = outlines.get(contour.jniInstance);
		if (points.length != 8 || o == null) return false;
		contour.maskmode |= FRAME;
		outline(contour, o.pic, points.clone());
		return true;
	}

	@Implementation
	protected static float[] _getOutline(long instance) {
		return outlines.get(instance).points.clone();
	}

	@Implementation
	protected static Bitmap _getMaskedImage(long instance, int mode, int color) {
		Outline o = outlines.get(instance);
		if (o == null) return null;
		Picture p = o.pic;
		Rect r = o.maskrect;
		Bitmap out = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
		if ((mode & NumberMask.MASKIMG_TRANSPARENT) == 0)
			out.setPixels(p.px, r.top * p.w + r.left, p.w, 0, 0, r.width(), r.height());
		Path path = new Path();
		path.moveTo(o.points[0] - r.left, o.points[1] - r.top);
		for (int i = 2; i < 8; i += 2)
			path.lineTo(o.points[i] - r.left, o.points[i + 1] - r.top);
		path.close();
		Paint paint = new Paint();
		paint.setColor((mode & NumberMask.MASKIMG_COLORMASK) != 0 ? color | 0xff000000 : ring(p, o.bounds));
		new Canvas(out).drawPath(path, paint);
		return out;
	}

	@Implementation
	protected static Bitmap perspectiveTransform(float[] srcpt, float[] dstpt, Bitmap src) {
		float w = 0, h = 0;
		for (int i = 0; i < 8; i += 2) {
			w = Math.max(w, dstpt[i]);
			h = Math.max(h, dstpt[i + 1]);
		}
		Bitmap out = Bitmap.createBitmap((int)Math.ceil(w), (int)Math.ceil(h), Bitmap.Config.ARGB_8888);
		Matrix m = new Matrix();
		m.setPolyToPoly(srcpt, 0, dstpt, 0, 4);
		new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	/**
	 * The plate-like regions of light pixels inside clip, scanned row by row. Only a detection tells
	 * its progress and stops when broken.
	 */
	private static List<Region> regions(Picture p, Rect clip, boolean detecting) {
		List<Region> found = new ArrayList<Region>();
		boolean[] seen = new boolean[p.w * p.h];
		int[] queue = new int[clip.width() * clip.height()];
		for (int y = clip.top; y < clip.bottom && !(detecting && p.broken); y++) {
			if (detecting) p.progress = (float)(y - clip.top) / clip.height();
			for (int x = clip.left; x < clip.right; x++) {
				if (seen[y * p.w + x] || !light(p.px[y * p.w + x])) continue;
				// Flood fill over the four neighbours, keeping the bounds.
				int l = x, t = y, r = x, b = y, n = 0, end = 0;
				seen[y * p.w + x] = true;
				queue[end++] = y * p.w + x;
				while (n < end) {
					int qx = queue[n] % p.w, qy = queue[n++] / p.w;
					l = Math.min(l, qx);
					r = Math.max(r, qx);
					t = Math.min(t, qy);
					b = Math.max(b, qy);
					for (int k = 0; k < 4; k++) {
						int nx = qx + (k == 0 ? 1 : k == 1 ? -1 : 0), ny = qy + (k == 2 ? 1 : k == 3 ? -1 : 0);
						if (clip.contains(nx, ny) && !seen[ny * p.w + nx] && light(p.px[ny * p.w + nx])) {
							seen[ny * p.w + nx] = true;
							queue[end++] = ny * p.w + nx;
						}
					}
				}
				Region g = new Region();
				g.box = new Rect(l, t, r + 1, b + 1);
				g.n = n;
				int gw = g.box.width(), gh = g.box.height();
				if (gw >= 24 && gw * 2 >= gh * 3 && gw <= gh * 6 && l > 0 && t > 0 && r < p.w - 1 && b < p.h - 1)
					found.add(g);
			}
		}
		if (detecting) p.progress = 1;
		return found;
	}

	private static boolean light(int c) {
		return (c >> 16 & 0xff) >= 160 && (c >> 8 & 0xff) >= 160 && (c & 0xff) >= 160;
	}

	/** A box's four corners in order around it, from its top left. */
	private static float[] corners(Rect box) {
		return new float[] { box.left, box.top, box.right, box.top, box.right, box.bottom, box.left, box.bottom };
	}

	/** Keeps points as the contour's outline; maskrect becomes their bounds clipped to the picture. */
	private static void outline(NumberMask.Contour c, Picture p, float[] points) {
		float l = points[0], t = points[1], r = l, b = t;
		for (int i = 2; i < 8; i += 2) {
			l = Math.min(l, points[i]);
			r = Math.max(r, points[i]);
			t = Math.min(t, points[i + 1]);
			b = Math.max(b, points[i + 1]);
		}
		Outline o = new Outline();
		o.pic = p;
		o.points = points;
		o.bounds = new Rect((int)Math.floor(l), (int)Math.floor(t), (int)Math.ceil(r), (int)Math.ceil(b));
		c.maskrect.set(o.bounds);
		c.maskrect.intersect(0, 0, p.w, p.h);
		o.maskrect = new Rect(c.maskrect);
		outlines.put(c.jniInstance, o);
	}

	/** The mean colour of the picture's pixels on a ring two pixels wide just outside box. */
	private static int ring(Picture p, Rect box) {
		long r = 0, g = 0, b = 0, n = 0;
		for (int y = Math.max(box.top - 2, 0); y < Math.min(box.bottom + 2, p.h); y++)
			for (int x = Math.max(box.left - 2, 0); x < Math.min(box.right + 2, p.w); x++)
				if (!box.contains(x, y)) {
					int c = p.px[y * p.w + x];
					r += Color.red(c);
					g += Color.green(c);
					b += Color.blue(c);
					n++;
				}
		n = Math.max(n, 1);
		return Color.rgb((int)(r / n), (int)(g / n), (int)(b / n));
	}
}
