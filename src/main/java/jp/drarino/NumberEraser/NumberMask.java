/*
 * Wraps a native image-processing library behind a handle kept in jniInstance. init builds the
 * native instance from a bitmap, deleting any earlier one first. detect, progress and abort pass
 * that handle to native code as it stands, so it is zero if init was never called. Detection
 * returns Contour objects; each one has its own native handle, a bounding rect and outline data.
 * finalize frees either kind of handle when its object is collected.
 */
package jp.drarino.NumberEraser;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("JniMissingFunction")
public class NumberMask{
	long jniInstance = 0;

	public native static long _create(Bitmap src);
	public native static void _delete(long instance);
	public native static void _deleteContour(long instance);
	public static final int MASKIMG_NATURALMASK = 0;
	public static final int MASKIMG_TRANSPARENT = 1;
	public static final int MASKIMG_COLORMASK   = 2;
	public native static Bitmap _getMaskedImage(long instance,int mode,int color);
	public native static float[] _getOutline(long instance);
	public native static boolean _setOutline(Contour contour,float[] points);
	public native static void breakProc(long instance);
	public native static float detectProgress(long instance);
	public native List<Contour> _detect(long instance,float scalefactor);
	static {
		// Loads the library when the class is initialised, so every native method above can
		// resolve.
		System.loadLibrary("NumberEraser");
	}

	public native static Bitmap perspectiveTransform(float[] srcpt,float[] dstpt,Bitmap src);
	public native boolean _findOutline(Contour contour,Rect rect);

	/**
	 * Returns false when native creation yields a zero handle, leaving jniInstance at zero.
	 */
	public boolean init(Bitmap bmp){
		if (jniInstance!=0)_delete(jniInstance);
		jniInstance = _create(bmp);
		return jniInstance!=0;
	}

	@Override
	protected void finalize() throws Throwable {
		try{
			if (jniInstance!=0) _delete(jniInstance);
		}finally{
			super.finalize();
		}
	}

	public class Contour{
		public boolean frameDetected(){
			return (maskmode&0x100)!=0;
		}
		public Bitmap getMaskedImage(int mode,int color){
			// Inside Contour, jniInstance is the contour's own handle and shadows the outer field;
			// the method returns null while that handle is zero.
			return jniInstance==0?null:_getMaskedImage(jniInstance,mode,color);
		}
		public boolean findOutline(){
			return _findOutline(Contour.this,rect);
		}
		public float[]  getOutline(){
			return jniInstance==0?null:_getOutline(jniInstance);
		}
		public boolean  setOutline(float[] corners){
			// corners is a flat x,y list, and rect becomes its bounding box truncated to ints, but
			// only once native code accepts the outline; for example {10.7,5,3,8} gives left 3,
			// right 10, top 5, bottom 8.
			if (!_setOutline(this,corners)) return false;
			rect.right = rect.left = (int)corners[0];
			rect.bottom = rect.top = (int)corners[1];
			for(int i=2;i<corners.length;i++){
				rect.left   = Math.min(rect.left,(int)corners[i]);
				rect.right  = Math.max(rect.right,(int)corners[i]);
				rect.top    = Math.min(rect.top,(int)corners[i+1]);
				rect.bottom = Math.max(rect.bottom,(int)corners[i+1]);
				// This second increment steps past the y value already read as corners[i+1].
				++i;
			}
			return true;
		}
		public Rect               rect = new Rect();
		public Rect               maskrect = new Rect();
		int                       maskmode;
		long                      jniInstance;
		public ArrayList<Point>   outlinerect = new ArrayList<Point>();

		@Override
		protected void finalize() throws Throwable {
			try{
				// Frees the contour's own native data when the contour is collected.
				if (jniInstance!=0) _deleteContour(jniInstance);
			}finally{
				super.finalize();
			}
		}
	}

	public Contour newContour(Rect rect){
		Contour contour = new Contour();
		// The caller's Rect is stored rather than copied, so a later setOutline changes that same
		// object.
		contour.rect = rect;
		return contour;
	}

	public List<Contour> detect(float scalefactor){
		return _detect(jniInstance,scalefactor);
	}

	public float  progress(){
		return detectProgress(jniInstance);
	}

	public void abort(){
		breakProc(jniInstance);
	}

}
