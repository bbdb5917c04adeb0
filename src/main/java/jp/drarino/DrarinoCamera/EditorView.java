/*
 * Shows a bitmap scaled and panned through a view matrix, draws a list of sprites over it, and can
 * show a roupe overlay that magnifies the area around a focal point. A render thread started in
 * surfaceCreated redraws the whole scene each time redraw() raises the sync flag. While a sprite
 * reports it is animating, the thread also redraws about every 20 ms. Touches on the UI thread
 * either go to the topmost sprite under the finger or pan, pinch and double-tap zoom the image.
 * Each pan or zoom rebuilds viewMatrix and its inverse. buildImage draws the same sprites into a
 * full-resolution copy of the bitmap.
 */
package jp.drarino.DrarinoCamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class EditorView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	
	final static String TAG = "EditorView";

    /**
     * Contract for overlays drawn and touched through the view. touch returns a bit set of
     * TOUCHRES flags that asks the view to redraw, give the gesture back to panning, or show the
     * roupe. The event types passed are the MotionEvent constants ACTION_DOWN, ACTION_UP,
     * ACTION_MOVE and ACTION_CANCEL, which equal 0, 1, 2 and 3, and points are in bitmap
     * coordinates.
     */
    public interface Sprite {
    	static final int TOUCHRES_REDRAW = 1;
    	static final int TOUCHRES_CANCEL = 2;
    	static final int TOUCHRES_ROUPE = 4;

    	/// 背景部の描画 (filtering:画像拡大縮小時に背景もスケーリングする)
    	void drawBack(Canvas canvas, Matrix matrix, boolean filtering);
    	
    	/// 前景部の描画 (filtering:画像拡大縮小時に背景もスケーリングする)
    	/// 戻り値：アニメーション状態かどうかの判定に使用する
    	boolean drawFront(Canvas canvas, Matrix matrix, boolean filtering);
    	
    	/// タッチテスト：このポイントに対して非0の応答をするか（タッチ開始の扱い）
    	boolean hitTest(float[] pt);
    	
    	/// タッチ処理(0:touchStart, 1:touchEnd, 2:touchDrag, 3:touchCancel)
    	int touch(float pt[], int eventType);
    }

    /**
     * Receives confirmed single taps, with the point already mapped into bitmap coordinates.
     */
    public interface EditorEventListener {
    	void onEditorTapped(float pt[]);
    }

	/**
	 * Length in milliseconds of the double-tap zoom animation, measured against wall-clock time.
	 */
	static final long ANIMATIONDUR = 100;

    private SurfaceHolder holder = null;
    private Thread thread = null;

	private Bitmap bmp = null;
	/**
	 * The redraw-request flag and also the monitor the render thread waits on. redraw sets it
	 * true, and the thread resets it to false after each wait.
	 */
	private AtomicBoolean sync = new AtomicBoolean(false);
	/**
	 * viewMatrix maps bitmap pixels to view pixels (scale, then translate by offset).
	 * viewInvMatrix maps touches back; it is null until the first buildMatrix, or when the matrix
	 * cannot be inverted.
	 */
	private Matrix viewMatrix;
	private Matrix viewInvMatrix;
    private float viewScale;
    private PointF offset = new PointF();
    private boolean roupeActive = false;
    private boolean enable = true;
	/**
	 * minScale fits the whole bitmap in the view but never exceeds 1, and maxScale is set to 1;
	 * pinch and double-tap targets are kept between the two.
	 */
	private float minScale;
	private float maxScale;
	/**
	 * Set by startAnimation and by the render loop from the sprites' drawFront results. While
	 * true, the loop waits at most 20 ms instead of until notified.
	 */
	boolean animating = false;
	EditorEventListener eventListener = null;

	float density;

	// Copied on each change, so the render thread can walk it while the UI thread adds or removes.
	CopyOnWriteArrayList<Sprite> sprites = new CopyOnWriteArrayList<Sprite>();

	public EditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
        getHolder().addCallback(this);
		gesDetect = new GestureDetector(context, onGestureListener);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(200, 0, 0));
	}
	
	public void setEventListener(EditorEventListener l) {
		eventListener = l;
	}
	
	public void addSprite(Sprite s) {
		sprites.add(s);
	}
	
	/**
	 * Index 0 is drawn first, so it sits under the other sprites, and it is hit-tested last,
	 * because onTouchEvent checks from the end of the list.
	 */
	public void insertSprite(Sprite s) {
		sprites.add(0, s);
	}
	
	public void removeSprite(Sprite s) {
		sprites.remove(s);
	}
	
	public CopyOnWriteArrayList<Sprite> getSprites() {
		return sprites;
	}
	
	/**
	 * Draws the sprites onto a mutable ARGB_8888 copy of the bitmap with an identity matrix, so
	 * they land at bitmap pixel coordinates. All back layers go down before any front layer, as on
	 * screen; a bitmap must already be set.
	 */
	public Bitmap buildImage() {
		Bitmap tmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(tmp);
		
		Matrix matrix = new Matrix();
		for (Sprite s: sprites) {
			s.drawBack(canvas, matrix, true);
		}
		for (Sprite s: sprites) {
			s.drawFront(canvas, matrix, true);
		}
		
		return tmp;
	}
	
	/**
	 * A translucent surface kept above the window, so the drawn circle floats over the editor. It
	 * starts invisible, and once its surface is created it sets roupeActive, which lets the render
	 * loop draw into it.
	 */
	public class RoupeView extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder holder = null;
		
        public RoupeView(Context context) {
            super(context);
            getHolder().addCallback(this);
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
			setZOrderOnTop(true);
			setVisibility(INVISIBLE);
        }

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			this.holder = holder;
			roupeActive = true;
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	}
	
	RoupeView roupe;
	PointF roupepoint = new PointF();
	/**
	 * The focal point is in bitmap pixel coordinates, because the render loop cuts the zoom source
	 * rectangle from bmp around it.
	 */
	void setFocalPoint(float x, float y) {
		roupepoint.x = x;
		roupepoint.y = y;
	}

	/**
	 * Stores the new view in roupe, which onTouchEvent positions and the render loop draws into.
	 */
	public RoupeView createRoupeView(Context context) {
		roupe = new RoupeView(context);
		return roupe;
	}
	
	public float getViewScale() { return viewScale; }
	
	/**
	 * Returns where the whole bitmap would sit, centred, in a w by h area at fit scale capped at
	 * 1. Example: a 2000x1000 bitmap in 1000x1000 gives scale 0.5, so RectF(0, 250, 1000, 750).
	 */
	public RectF getViewRect(int w, int h) {
		// 全体を表示する場合の拡大率を算出
		float scale = Math.min(
				Math.min((float)w / bmp.getWidth(), (float)h / bmp.getHeight()),
				1.0f
				);
		float vw = bmp.getWidth()  * scale;
		float vh = bmp.getHeight() * scale;
		float offsx = (w - vw) / 2.0f;
		float offsy = (h - vh) / 2.0f;
		return new RectF(offsx, offsy, offsx + vw, offsy + vh);
	}
	
	/**
	 * Keeps the scaled image covering the view. On an axis where the image is smaller than the
	 * view, it is centred. Otherwise the offset is clamped to [view - image, 0], so no gap shows
	 * at either edge. Example: view width 1000 and image 1500 wide, so offs.x of 100 becomes 0 and
	 * -700 becomes -500.
	 */
	void adjustOffset(float scale, PointF offs) {
		float w = bmp.getWidth() * scale;
		float h = bmp.getHeight() * scale;

		float f = getWidth() - w;
		if (f > 0) {
			offs.x = f / 2.0f;
		} else {
			offs.x = Math.min(Math.max(offs.x, f), 0.0f);
		}

		f = getHeight() - h;
		if (f > 0) {
			offs.y = f / 2.0f;
		} else {
			offs.y = Math.min(Math.max(offs.y, f), 0.0f);
		}
	}
	
	/**
	 * Clamps offset first, then builds scale-then-translate, so a bitmap point p lands at p *
	 * viewScale + offset. New Matrix objects are assigned rather than edited in place, so a frame
	 * that already read viewMatrix keeps a complete one.
	 */
	void buildMatrix() {
		adjustOffset(viewScale, offset);
		Matrix matrix = new Matrix();
		Matrix imatrix = new Matrix();
		matrix.preScale(viewScale, viewScale);
		matrix.postTranslate(offset.x, offset.y);
		viewMatrix = matrix;
		// Inversion fails when viewScale is 0, for example. viewInvMatrix then becomes null and
		// onTouchEvent ignores touches.
		if (!matrix.invert(imatrix)) {
			imatrix = null;
		}
		viewInvMatrix = imatrix;
	}
	
	/**
	 * Resets to the fit-to-view scale with the image centred; the zero offset is turned into
	 * centring by adjustOffset for any axis smaller than the view. Does nothing until a bitmap is
	 * set.
	 */
	public void initView() {
		if (bmp != null) {
			// 全体を表示する場合の拡大率を算出
			minScale = Math.min(
					Math.min((float)getWidth() / bmp.getWidth(), (float)getHeight() / bmp.getHeight()),
					1.0f
					);
			// 最大拡大率の設定
			maxScale = 1.0f;
			
			// 全体表示状態で開始
			viewScale = minScale;
			offset.x = offset.y = 0.0f;
	
			// マトリクスの構築
			buildMatrix();
	
			redraw();
		}
	}
	
	public void setBitmap(Bitmap bmp) {
		this.bmp = bmp;
		// Width 0 means the view has not been laid out yet; initView then runs later from onLayout
		// or surfaceCreated.
		if (getWidth() > 0) {
			initView();
		}
	}

	/**
	 * Clearing thread ends the render loop, and setting the flag wakes it if it is waiting, so it
	 * can see the null and exit. The loop is joined, so a frame in hand is posted while the
	 * surface still exists.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Thread t = thread;
		thread = null;
        synchronized (sync) {
        	sync.set(true);
            sync.notifyAll();
        }
        try {
        	t.join();
        } catch (InterruptedException e) {
        }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		
		// Screen dpi divided by DENSITY_DEFAULT (160), so a 320-dpi screen gives 2.0.
		density = (float)getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		
        // Each surface gets a new render thread, which draws once and then sleeps on sync until
        // redraw is called.
        thread = new Thread(this);
        thread.start();
        
        if (bmp != null) {
        	initView();
        }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		redraw();
	}
	
	/**
	 * Callable from any thread: it only raises the flag and wakes the render loop. Several calls
	 * before the next frame merge into one redraw.
	 */
	public void redraw() {
        synchronized (sync) {
        	sync.set(true);
            sync.notify();
        }
	}

	/**
	 * While animating is true the loop redraws every 20 ms. The first frame in which no sprite's
	 * drawFront returns true clears it again.
	 */
	public void startAnimation() {
		if (!animating) {
			animating = true;
			redraw();
		}
	}

	@Override
	public void run() {
        // Each pass draws the bitmap through one read of viewMatrix, then every sprite's back
        // layer, then every front layer, so all fronts lie over all backs.
        while (thread != null) {
        	// draw screen
        	if (bmp != null) {
            	Canvas canvas = holder.lockCanvas();
            	
        		// 背景を消す
            	canvas.drawColor(Color.BLACK);

	        	// ビットマップの描画
	        	Matrix matrix = viewMatrix;
            	canvas.drawBitmap(bmp, matrix, null);

            	boolean sprAnim = false;
            	
            	// 背景エフェクトの描画
            	for (Sprite s: sprites) {
            		s.drawBack(canvas, matrix, false);
            	}
            	// 前景エフェクトの描画
            	for (Sprite s: sprites) {
					sprAnim |= s.drawFront(canvas, matrix, false);
            	}
            	
            	holder.unlockCanvasAndPost(canvas);
            	
            	// Reflects only this frame: true if any sprite's drawFront returned true.
            	animating = sprAnim;
            	
            	if (roupeActive) {
	            	// Locked on roupe so that onTouchEvent cannot hide it and clear roupeActive
	            	// while a frame is being drawn into it.
	            	synchronized (roupe) {
		            	canvas = roupe.holder.lockCanvas();
		            	if (canvas != null) {
			            	// Clears the whole surface to transparent, so the black disc below
			            	// becomes the only opaque area.
			            	canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			            	
			            	// ルーペの円を黒で塗りつぶし、その上にズーム表示を合成する
			            	int r = roupe.getWidth() / 2;
			            	Paint paint = new Paint();
			            	
			            	// 円形の下地
			            	paint.setColor(Color.BLACK);
			            	paint.setStyle(Paint.Style.FILL);
			            	canvas.drawCircle(r, r, r, paint);
		            	
			            	// ズーム表示
			            	Paint paint1 = new Paint();
			            	// SRC_ATOP draws the zoomed pixels only where the black disc already
			            	// is, clipping the square source to a circle.
			            	paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
	
			            	// The source is a square of side 2r in bitmap pixels around the focal
			            	// point, scaled to the roupe's size. Example: width 200 gives r = 100,
			            	// and focal (500, 300) takes bitmap pixels (400, 200)-(600, 400) into
			            	// (0, 0)-(200, 200).
			            	Rect rect = new Rect(
			            			(int)roupepoint.x - r,
			            			(int)roupepoint.y - r,
			            			(int)roupepoint.x + r,
			            			(int)roupepoint.y + r
			            		);

			            	canvas.drawBitmap(bmp, rect, new Rect(0, 0, roupe.getWidth(), roupe.getHeight()), paint1);

			            	// Read once, as the UI thread clears it when the finger lifts.
			            	Sprite sprite = currSprite;
			            	if (sprite != null) {
			            		// Translating by the source rectangle's top-left lets the sprite
			            		// draw its bitmap coordinates into the roupe's own area.
			            		Matrix matrix1 = new Matrix();
			            		matrix1.postTranslate(-rect.left, -rect.top);
			            		sprite.drawFront(canvas, matrix1, false);
			            	}
			            	
							roupe.holder.unlockCanvasAndPost(canvas);
		            	}
	            	}
            	}
        	}
   
        	// wait for next cycle
            synchronized (sync) {
	            // If redraw already raised the flag during the frame, the wait is skipped so that
	            // request is not lost. Resetting the flag inside the same lock means requests
	            // arriving during the next frame still count.
	            try {
	            	if (!sync.get()) {
	            		if (animating) {
	            			sync.wait(20);
	            		} else {
	            			sync.wait();
	            		}
	            	}
	            } catch (Exception e) {
	            }
            	sync.set(false);
            }
        }
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
        
        // A size change needs the fit scale and offset recomputed, since minScale depends on the
        // view's width and height.
        if (changed && bmp != null) {
        	initView();
        }
	}
	
	/**
	 * When false, onTouchEvent returns false, so touches are not consumed and no gesture or sprite
	 * handling runs.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
    /**
     * Converts view coordinates to bitmap coordinates in place; viewInvMatrix must already be
     * built.
     */
    public void mapPoints(float[] pt) {
		viewInvMatrix.mapPoints(pt);
    }

    /**
     * Gesture state: NONE between touches, SPRITE while a sprite owns the touch, DRAG for a
     * one-finger pan, ZOOM after a second finger lands far enough away.
     */
    private int _nTouchMode = 0;
    private static final int TOUCH_NONE    = 0;
    private static final int TOUCH_DRAG    = 1;
    private static final int TOUCH_ZOOM    = 2;
    private static final int TOUCH_SPRITE  = 3;

    /**
     * Scale and finger distance when the pinch began. _ptPinchStart is the last finger position
     * while dragging, but during a zoom it is the pinch centre in bitmap coordinates.
     */
    float	   _baseScale;
    float      _fPinchStartDistance = 0.0f;
    PointF     _ptPinchStart = new PointF();
    private Sprite currSprite = null;
    
    private Paint paint; 
    
	private GestureDetector gesDetect;
	private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Ends any pan begun by the second tap's down event; zoomAnimation stops as soon as
			// the mode leaves NONE.
			_nTouchMode = TOUCH_NONE;
            float pt[] = new float[2];
            pt[0] = e.getX(0); pt[1] = e.getY(0);
            viewInvMatrix.mapPoints(pt);

            float scale;
            if (viewScale / minScale > 1.2) {
            	scale = minScale;
            } else {
            	scale = Math.min(minScale * 2, maxScale);
            }
            zoomAnimation(scale, new PointF(
            		e.getX(0) - pt[0] * scale,
            		e.getY(0) - pt[1] * scale
            		));
            
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (eventListener != null) {
	            float pt[] = new float[2];
	            pt[0] = e.getX(0); pt[1] = e.getY(0);
	            viewInvMatrix.mapPoints(pt);
		    	eventListener.onEditorTapped(pt);
			}
			return super.onSingleTapConfirmed(e);
		}
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Maps the first pointer to bitmap coordinates and updates the mode per action, then acts
    	// on the roupe and redraw bits the sprite returned. Events a sprite took are rewritten to
    	// ACTION_CANCEL before the gesture detector sees them, so sprite drags do not also count
    	// as taps.
    	if (!enable) {
    		return false;
    	}
    	
    	// マッピングのためにviewInvMatrixが作成されている必要がある
        if (viewInvMatrix == null) {
        	return true;
        }
        
        float pt[] = new float[2];
        pt[0] = event.getX(0); pt[1] = event.getY(0);
        viewInvMatrix.mapPoints(pt);

        // touch response
        int result = 0;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	// when the TOUCH_MODE is idle
        	if (_nTouchMode == TOUCH_NONE && event.getPointerCount() == 1) {
        		// if the touch point is in sprite, switch to sprite touch mode
        		for (int i = sprites.size(); --i >= 0; ) {
        			if (sprites.get(i).hitTest(pt)) {
        				currSprite = sprites.get(i);
        				_nTouchMode = TOUCH_SPRITE;
        				result = currSprite.touch(pt, MotionEvent.ACTION_DOWN);
        				// TOUCHRES_CANCEL hands the gesture back to the view, which starts panning
        				// from this point within the same touch.
        				if ((result & Sprite.TOUCHRES_CANCEL) != 0) {
        	            	_nTouchMode = TOUCH_DRAG;
        	            	_ptPinchStart.x = event.getX(0);
        	            	_ptPinchStart.y = event.getY(0);
        				}
        				event.setAction(MotionEvent.ACTION_CANCEL);
        				break;
        			}
        		}
        		
        		// or switch to drag/zoom mode
        		if (_nTouchMode == TOUCH_NONE) {
	            	_nTouchMode = TOUCH_DRAG;
	            	_ptPinchStart.x = event.getX(0);
	            	_ptPinchStart.y = event.getY(0);
        		}
        	}
        	break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// ２点目のタッチが発生した＝ズーム操作
			if (event.getPointerCount() >= 2) {
				// スクロール／ズーム操作開始
				_fPinchStartDistance = GetDistance(event);
				_baseScale = viewScale;
				// Pinches with fingers closer than 50 pixels are ignored, and the current mode
				// stays.
				if (_fPinchStartDistance > 50.f) {
					if (_nTouchMode == TOUCH_SPRITE && currSprite != null) {
						result = currSprite.touch(pt, MotionEvent.ACTION_CANCEL);
					}
					GetCenterPoint(event, _ptPinchStart);
					// Stores the pinch centre in bitmap coordinates, so the zoom can keep that
					// bitmap point under the fingers' midpoint.
					_ptPinchStart.x = (_ptPinchStart.x - offset.x) / viewScale;
					_ptPinchStart.y = (_ptPinchStart.y - offset.y) / viewScale;
					_nTouchMode = TOUCH_ZOOM;
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			switch (_nTouchMode) {
			case TOUCH_DRAG:
				// Pans by the finger's movement since the last event, then remembers the new
				// position; buildMatrix clamps the result.
				offset.x += event.getX(0) - _ptPinchStart.x;
				offset.y += event.getY(0) - _ptPinchStart.y;
            	_ptPinchStart.x = event.getX(0);
            	_ptPinchStart.y = event.getY(0);
            	buildMatrix();
            	redraw();
				break;

			case TOUCH_ZOOM:
				if (_fPinchStartDistance > 0) {
					// update scale
					PointF ptCtr = new PointF();
					GetCenterPoint(event, ptCtr);
					// Scale follows the ratio of current to starting finger distance, clamped to
					// [minScale, maxScale]. Example: base 0.5 with fingers moving from 200 to 300
					// pixels apart gives 0.75.
					viewScale = Math.max(Math.min(_baseScale * GetDistance(event) / _fPinchStartDistance, maxScale), minScale);
	            	
					// Puts the stored bitmap point under the current midpoint: offset = centre -
					// point * scale.
					offset.x = ptCtr.x - _ptPinchStart.x * viewScale;
					offset.y = ptCtr.y - _ptPinchStart.y * viewScale;
					
					buildMatrix();
					redraw();
				}
				break;
				
			case TOUCH_SPRITE:
				if (currSprite != null) {
					result = currSprite.touch(pt, MotionEvent.ACTION_MOVE);
					if ((result & Sprite.TOUCHRES_CANCEL) != 0) {
						// 操作を取り消して別の操作に移ることを指示しているので、
						// view のモードを変えて同じタッチ中に切り替える。
		            	_nTouchMode = TOUCH_DRAG;
		            	_ptPinchStart.x = event.getX(0);
		            	_ptPinchStart.y = event.getY(0);
					}
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
        	break;
        	
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers ends zooming. The remaining finger does not pan until a
			// new down event.
			if (_nTouchMode == TOUCH_ZOOM) {
				_nTouchMode = TOUCH_NONE;
				redraw();
			}
			break;

		case MotionEvent.ACTION_UP:
			if (_nTouchMode == TOUCH_DRAG) {
				_nTouchMode = TOUCH_NONE;
				redraw();
			} else if (_nTouchMode == TOUCH_SPRITE) {
				if (currSprite != null) {
					// The sprite gets its final ACTION_UP and is released.
					result = currSprite.touch(pt, MotionEvent.ACTION_UP);
					_nTouchMode = TOUCH_NONE;
					currSprite = null;
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			} else if (_nTouchMode == TOUCH_ZOOM) {
				_nTouchMode = TOUCH_NONE;
				redraw();
			}
			break;

        case MotionEvent.ACTION_CANCEL:
        	// A system cancel also tells the active sprite to cancel.
        	if (_nTouchMode == TOUCH_SPRITE && currSprite != null) {
        		result = currSprite.touch(pt, MotionEvent.ACTION_CANCEL);
        		currSprite = null;
        	}
        	_nTouchMode = TOUCH_NONE;
        	break;
        }

        if ((result & Sprite.TOUCHRES_ROUPE) != 0) {
			// Centres the roupe horizontally on the finger, with its centre one roupe height above
			// it. Example: height 200 and finger y 800 give translation 500, so the roupe spans
			// 500 to 700.
			roupe.setTranslationX(event.getX(0) - (roupe.getWidth() / 2));
			roupe.setTranslationY(event.getY(0) - (roupe.getHeight() * 3 / 2));
        	if (!roupeActive) {
        		roupe.setVisibility(VISIBLE);
        		result |= Sprite.TOUCHRES_REDRAW;
        	}
        } else if (roupeActive) {
        	// Hiding happens under the roupe lock, so a frame in progress finishes first.
        	synchronized (roupe) {
            	roupe.setVisibility(INVISIBLE);
            	roupeActive = false;
        	}
        }
        
        if ((result & Sprite.TOUCHRES_REDRAW) != 0) {
        	redraw();
        }
        
        // ジェスチャ判定は全て行う
        gesDetect.onTouchEvent(event);

        return true;
    }
    
    /**
     * Distance in pixels between the first two pointers; the callers use it only while two or more
     * pointers are down.
     */
    private float GetDistance(MotionEvent event){
        float fx = event.getX(0) - event.getX(1);
        float fy = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(fx * fx + fy * fy);
    }
    
    private void GetCenterPoint(MotionEvent event, PointF pt) {
        pt.x = (event.getX(0) + event.getX(1)) * 0.5f;
        pt.y = (event.getY(0) + event.getY(1)) * 0.5f;
    }

    /**
     * 拡大／縮小アニメーションの開始
     */
    private void zoomAnimation(final float scale, final PointF offs) {
    	// Clamps the target offset first. A separate thread then blends linearly from the current
    	// scale and offset to the targets over ANIMATIONDUR, stepping about every 10 ms and
    	// redrawing each step. Example: at 50 ms a scale moving from 0.25 to 0.5 is 0.375. The
    	// thread stops at the end, or once a new touch moves the mode off NONE.
    	adjustOffset(scale, offs);
    	new Thread(new Runnable() {
    		public void run() {
    			float scale0 = viewScale;
    			float offsx0 = offset.x;
    			float offsy0 = offset.y;
    			long t0 = new Date().getTime();
    			for (;;) {
    				try {
	    				Thread.sleep(10);
	    				
	    				// Elapsed time is capped at ANIMATIONDUR, so the last step lands exactly
	    				// on the target values.
	    				long t = Math.min(new Date().getTime() - t0, ANIMATIONDUR);
	    				
	    				viewScale = (scale * t + scale0 * (ANIMATIONDUR - t)) / ANIMATIONDUR;
	    				offset.x = (offs.x * t + offsx0 * (ANIMATIONDUR - t)) / ANIMATIONDUR;
	    				offset.y = (offs.y * t + offsy0 * (ANIMATIONDUR - t)) / ANIMATIONDUR;
	    				buildMatrix();
	    				redraw();
	    				
	    				if (t >= ANIMATIONDUR)
	    					break;
	    				
	    				if (_nTouchMode != TOUCH_NONE)
	    					break;
    				}
    				catch(Exception e) {
    					break;
    				}
    			}
    		};
    	}).start();
    }
}
