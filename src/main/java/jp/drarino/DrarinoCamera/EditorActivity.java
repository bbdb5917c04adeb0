/*
 * Loads one photo into an editor view, finds regions in it with a NumberMask on a background
 * thread, and shows each region as a selectable ContourSprite whose mask can be resized, reshaped
 * or recoloured. A stamp image can be previewed over the photo in an OpenGL overlay with position,
 * size, tilt and perspective, then projected to four corner points and warped into the image. A
 * stack of UI states decides which menus are shown through setViewMode, and the back key clicks
 * the button stored in stateBack for the state on top. Edits set dirty, so leaving through
 * saveOnExit asks to save a JPEG to the media store first.
 */
package jp.drarino.DrarinoCamera;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.drarino.NumberEraser.NumberMask;

/**
 * Owns all editing state and implements both editor and jog callbacks; the inner sprite and
 * renderer classes read and write its fields directly, so their behaviour depends on viewmode,
 * stampWork and stampMaskMode here.
 */
@SuppressLint("SimpleDateFormat")
public class EditorActivity extends Activity implements EditorView.EditorEventListener, PersJog.PersJogEventListener {

	/**
	 * Side of the magnifier view in dp; onCreate multiplies it by density, so at density 2.0 the
	 * view is 300 by 300 px.
	 */
	static final int ROUPESIZE = 150;

	/**
	 * Plain states carry 0 in the mode bits, so STATE_DETECT and STATE_EXPORTMENU show the
	 * normal-mode panels when they are on top of the stack.
	 */
	static final int STATE_NORMAL = 0;
	static final int STATE_DETECT = 1;
	static final int STATE_EXPORTMENU = 2;
	
	/**
	 * setViewMode keeps only these bits, so STATE_STAMP3D (0x20001 & 0xff0000 = 0x20000) shows the
	 * same panels as STATE_STAMP.
	 */
	static final int STATE_MODEMASK = 0xff0000;
	static final int STATE_MASK = 0x10000;
	static final int STATE_STAMP = 0x20000;
	static final int STATE_STAMP3D = 0x20001;
	static final int STATE_COLOR = 0x30000;
	
	/**
	 * Entered states, newest last; enterState pushes and exitState pops only when its argument is
	 * on top, and the last element picks the visible mode.
	 */
	ArrayDeque<Integer> stateStack;
	/**
	 * For each state, the cancel or confirm button whose click leaves it; onKeyDown clicks the one
	 * for the top state.
	 */
	HashMap<Integer, View> stateBack;
	
	ProgressBar progressbar;
	ViewGroup progressscreen;

	/**
	 * Set up with the loaded bitmap on the load thread; supplies detection, progress, abort and
	 * new contours for manual adds.
	 */
	NumberMask eracer;
	GLSurfaceView overlayView;
	StampRenderer stampRenderer;
	
	private EditorView editor;
	ContourSprite currSprite;
	StampSprite stampSprite;

	SharedPreferences sharedPref;

	/**
	 * Starts at -1 so the first setViewMode call always counts as a mode change and lays out every
	 * panel.
	 */
	int viewmode = -1;
	
	/**
	 * densityDpi over the 160 dpi baseline, so a 320 dpi screen gives 2.0; every dp size here is
	 * multiplied by it.
	 */
	float density;
	/**
	 * screenH divided by screenW of the GL viewport, set in onSurfaceChanged; scales the frustum
	 * height so the stamp keeps its proportions.
	 */
	float aspect;
	Paint thickpaint, rectpaint, dotpaint;
	
	private int screenW, screenH;

	ViewGroup colorsel;
	View selColorBtn;
	
	ViewGroup mainmenu, maskmenu, stampmenu, stampsel;
	ViewGroup perscontroller;

	PersJog persJog;

	VerticalSeekBar persBar;

	ViewGroup colormenu;
	/**
	 * Negative means the natural mask: Color.WHITE is 0xFFFFFFFF, which is -1 as an int. Colour
	 * buttons store their colour with alpha removed, which is always non-negative.
	 */
	int maskColor;

	View popupmenu;

	Handler handler = new Handler();

	/**
	 * -1 when auto recognition is off, so the add button opens the detect menu; 0 when adding is
	 * off; 1 when the next editor tap creates a contour.
	 */
	int addMask = 0;
	/**
	 * Set by the manual and redo buttons; the detect thread checks it so it neither replaces
	 * sprites nor changes the add button after an abort.
	 */
	boolean aborted = false;

	ImageButton btnMaskManual;
	ImageButton btnMaskAdd;
	ImageButton btnMainAdd;

	/**
	 * True after the first stamp change; it decides whether the reset button shows the reset text
	 * and resets, or shows the trash icon and drops the stamp.
	 */
	boolean stampMoved = false;
	
	/**
	 * Set by detect when contours were added but none reports frameDetected; the colour menu shows
	 * its alert once and then clears this flag.
	 */
	boolean frameAlert = false;
	/**
	 * True while edits exist that have not been saved or shared; saveOnExit asks before leaving
	 * while it is set.
	 */
	boolean dirty = false;
	
	/**
	 * Handle grab radius in dp, used both to widen hit tests and to pick the nearest handle.
	 */
	public static final int TABRADIUS = 40;
	
	/**
	 * Source image, assigned on the load thread and null until loading finishes; stamp placement
	 * and clipping scale normalized coordinates by its size.
	 */
	private Bitmap bm;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);

		stateStack = new ArrayDeque<Integer>();
		stateBack = new HashMap<Integer, View>();
		
		// For example densityDpi 480 gives 3.0.
		density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		maskColor = sharedPref.getInt("maskColor", Color.WHITE);
		
		// SRC_ATOP paints only where the target already has pixels, so outlines and dots drawn
		// with these two paints never show over fully transparent areas.
		rectpaint = new Paint();
		rectpaint.setStyle(Paint.Style.STROKE);
		rectpaint.setStrokeWidth(2);
		rectpaint.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));
		dotpaint = new Paint();
		dotpaint.setStyle(Paint.Style.FILL);
		dotpaint.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));

		thickpaint = new Paint();
		thickpaint.setStyle(Paint.Style.STROKE);
		// Stroke for the pulsing circle drawn around contours in stamp mask mode.
		thickpaint.setStrokeWidth(3 * density);

		editor = (EditorView) findViewById(R.id.editor);
		editor.setEventListener(this);

		// The magnifier is created by the editor view and placed as an extra content view over the
		// layout.
		EditorView.RoupeView roupe = editor.createRoupeView(this);
		ViewGroup.LayoutParams params = 
				new ViewGroup.LayoutParams((int) (ROUPESIZE * density), (int) (ROUPESIZE * density));
		addContentView(roupe, params);
		
		// One sprite holds the stamp once it is baked into the image; it stays in the editor's
		// sprite list for the activity's life.
		stampSprite = new StampSprite();
		editor.addSprite(stampSprite);

		overlayView = (GLSurfaceView) findViewById(R.id.overlay3dView);
		// An 8-bit alpha channel plus a translucent holder lets the editor show through wherever
		// the overlay clears to transparent.
		overlayView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		overlayView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		overlayView.setRenderer(stampRenderer = new StampRenderer());
		// Frames are drawn only on requestRender, which is why each stamp change below calls it.
		overlayView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		// Every event goes to both detectors so pinch and drag can happen in one gesture;
		// returning true keeps the events here.
		overlayView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scaleGestureDetector.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		

		progressscreen = (ViewGroup) findViewById(R.id.progressscreen);
		// Swallowing touches makes the progress and wait screens modal.
		progressscreen.setOnTouchListener(modalTouchListener);
		findViewById(R.id.wait).setOnTouchListener(modalTouchListener);
		
		mainmenu = (ViewGroup)findViewById(R.id.mainmenu);
		maskmenu = (ViewGroup)findViewById(R.id.maskmenu);
		stampmenu = (ViewGroup)findViewById(R.id.stampmenu);
		stampsel = (ViewGroup)findViewById(R.id.stampsel);
		colormenu = (ViewGroup)findViewById(R.id.colormenu);
		colorsel = (ViewGroup)findViewById(R.id.colorsel);
		
		perscontroller = (ViewGroup)findViewById(R.id.perscontroller);
		persJog = (PersJog)findViewById(R.id.persjog);
		persJog.setEventListener(this);
		((View)persJog.getParent()).setOnTouchListener(modalTouchListener);

		// Slider progress p becomes alpha p / 255, so 128 gives about 0.50; each change also marks
		// the stamp as moved.
		alphaSlider = (SeekBar)findViewById(R.id.alphaslider);
		alphaSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar s) {
				stampWork.alpha = s.getProgress() / 255.0f;
				overlayView.requestRender();
			}
			
			@Override
			public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
				stampWork.alpha = s.getProgress() / 255.0f;
				overlayView.requestRender();
				stampMoved();
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar s) {
				stampWork.alpha = s.getProgress() / 255.0f;
				overlayView.requestRender();
			}
		});
		
		// Progress goes through setPersByPosition, which maps it on a log scale to the camera
		// distance.
		persBar = (VerticalSeekBar)findViewById(R.id.persbar);
		persBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar s) {
				stampWork.setPersByPosition(s.getProgress());
				overlayView.requestRender();
			}
			
			@Override
			public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
				stampWork.setPersByPosition(s.getProgress());
				overlayView.requestRender();
				stampMoved();
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar s) {
				stampWork.setPersByPosition(s.getProgress());
				overlayView.requestRender();
			}
		});
		

		progressbar = (ProgressBar) findViewById(R.id.progress);
		// Matches the detect timer, which multiplies the detector's progress by 256.
		progressbar.setMax(256);
		
		findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditorActivity.this, SettingsActivity.class);
			    startActivity(intent);
			}
		});
		
		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help panel slides in from one editor width to the left and a touch-up on it
				// slides it back out.
				slideIn(findViewById(R.id.stamphelp), "translationX", -editor.getWidth(), 100);
			}
		});
		
		findViewById(R.id.stamphelp).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					slideOut(findViewById(R.id.stamphelp), "translationX", -editor.getWidth(), 100);
				}
				return true;
			}
		});
		
		
		// Tap and scroll handling for the stamp overlay: taps add or remove the stamp on contours,
		// scrolls move it.
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
				
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Taps act only in stamp mask mode. The point is mapped from view to image
				// coordinates, and every contour it hits that has a detected frame flips between
				// carrying the stamp and not, keeping stampMaskCount in step.
				if (stampMaskMode) {
					float[] point = new float[] { e.getX(0), e.getY(0) };
					editor.mapPoints(point);
					for (EditorView.Sprite s : editor.getSprites()) {
						if (s instanceof ContourSprite) {
							ContourSprite c = (ContourSprite)s;
							if (c.hitTest(point) && c.contour.frameDetected()) {
								if (c.stampBmp == null) {
									c.setStamp(stampRenderer.stampBmp);
									stampMaskCount++;
								} else {
									c.setStamp(null);
									stampMaskCount--;
								}
							}
						}
					}
					return false;
				} else {
					return false;
				}
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Once the stamp sits on more than one contour, dragging no longer moves it.
				if (stampMaskCount > 1)
					return true;
				
		    	// Position is kept as fractions of the viewport, clamped to 0..1, with y growing
		    	// upward. On a 1000 px wide viewport, dragging 100 px right gives distanceX -100,
		    	// so x grows by 0.1.
		    	stampWork.x = max(min(stampWork.x - distanceX / screenW, 1.0f), 0.0f);
		    	stampWork.y = max(min(stampWork.y + distanceY / screenH, 1.0f), 0.0f);
		    	
		    	// Back to image pixels with y flipped: y 0.25 on an 800 px high image gives 600.
		    	float[] point = new float[] { stampWork.x * bm.getWidth(), (1.0f - stampWork.y) * bm.getHeight() };
		    	 
				// The stamp snaps to the first contour under its centre that has a detected frame:
				// the previous contour loses its stamp, the new one gets a warped copy, and the GL
				// preview is hidden while snapped.
				stampRenderer.hidden = false;

				for (EditorView.Sprite s : editor.getSprites()) {
					if (!(s instanceof ContourSprite))
						continue;
					ContourSprite c = (ContourSprite) s;
					if (c.hitTest(point) && c.contour.frameDetected()) {
						if (stampMask != c) {
							if (stampMask != null) {
								stampMask.setStamp(null);
							}
							stampMask = c;
							stampMaskMode = true;
							c.setStamp(stampRenderer.stampBmp);
							countStampMask();
						}
						stampRenderer.hidden = true;
						break;
					}
				}
				
				// Dragged off all contours while in mask mode: leave mask mode and strip the stamp
				// from every contour.
				if (!stampRenderer.hidden && stampMaskMode) {
					stampMaskCount = 0;
					stampMaskMode = false;
					stampMask = null;
					clearStampMask();
				}
				
				overlayView.requestRender();
				stampMoved();
				return true;
			}
		});
		
		// Size is captured when the pinch starts and multiplied by the gesture's total factor, so
		// size 0.25 pinched to twice the span becomes 0.5; ignored while the stamp is snapped to a
		// contour.
		scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			float scale;
			
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				if (!stampRenderer.hidden) {
					stampWork.size = scale * d.getScaleFactor();
					overlayView.requestRender();
					stampMoved();
				}
				return super.onScale(d);
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				scale = stampWork.size;
				return super.onScaleBegin(d);
			}
			
			@Override
			public void onScaleEnd(ScaleGestureDetector d) {
				super.onScaleEnd(d);
			}
		});
		
		
		
		// Reused to grab each button that must also be registered as a state's back action.
		View v;
		
		(v = findViewById(R.id.mask_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrSprite(null);
			}
		});
		// Back in mask mode acts like OK and deselects the current sprite.
		stateBack.put(STATE_MASK, v);
		
		findViewById(R.id.mask_trash).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the selected contour and deselects it, which also leaves mask state.
				if (currSprite != null) {
					editor.removeSprite(currSprite);
					editor.redraw();
					setCurrSprite(null);
				}
			}
		});
		
		findViewById(R.id.main_fx).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the effect popup at the button's x position.
				popupMenu(R.id.fxmenu, (int) v.getX());
			}
		});
		
		popupmenu = findViewById(R.id.popupmenu);
		popupmenu.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching anywhere outside the popup's buttons closes it on touch-up.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					finishPopupMenu();
				}
				return true;
			}
		});

		findViewById(R.id.fxgallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishPopupMenu();
				startActivity(new Intent(EditorActivity.this, StampListActivity.class));
			}
		});

		findViewById(R.id.fxstamp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishPopupMenu();
		    	enterState(STATE_STAMP);
			}
		});
		
		findViewById(R.id.fxcolor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishPopupMenu();
				
				// Frame alert check: it is cleared when there are no contour sprites or any has a
				// detected frame. Otherwise the alert is shown and colour mode is not entered, and
				// the flag is cleared so the next tap goes through.
				if (sharedPref.getBoolean("guide", true) && frameAlert) {
					boolean f = false;
					for (EditorView.Sprite s : editor.getSprites()) {
						if (!(s instanceof ContourSprite))
							continue;
						f = true;
						ContourSprite c = (ContourSprite) s;
						if (c.contour.frameDetected()) {
							frameAlert = false;
							break;
						}
					}
					if (f == false)
						frameAlert = false;
					if (frameAlert) {
						guideMessage(R.string.alert_frame, 0);
						frameAlert = false;
						return;
					}
				}
				
				ViewGroup colors = (ViewGroup) findViewById(R.id.colors);
				// Colour buttons are built only on the first open, from the maskcolors array
				// resource.
				if (colors.getChildCount() == 0) {
					TypedArray cols = getResources().obtainTypedArray(R.array.maskcolors);
					float[] fs = new float[] { 12, 12, 12, 12, 12, 12, 12, 12 };
					int padding = (int) (2 * density); 
					OnClickListener onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tags hold the colour; clicking the already chosen colour does
							// nothing, otherwise the cursor moves and every mask is rebuilt in the
							// new colour.
							if (maskColor != (Integer)v.getTag()) {
								maskColor = (Integer) v.getTag();
								if (selColorBtn != null)
									selColorBtn.setBackgroundColor(Color.TRANSPARENT);
								selColorBtn = v;
								v.setBackgroundResource(R.drawable.selcursor);

								updateMaskColor();
							}
						}
					};

					// The natural button's tag, Color.WHITE, is negative as an int, so choosing it
					// selects the natural mask.
					View n = findViewById(R.id.natural);
					n.setTag(Color.WHITE);
					n.setOnClickListener(onClickListener);
					
					for (int i = 0; i < cols.length(); i++) {
						int color = cols.getColor(i, Color.TRANSPARENT);
						ImageButton b = new ImageButton(EditorActivity.this);
						b.setPadding(padding, padding, padding, padding);
						b.setBackgroundColor(Color.TRANSPARENT);
						// Dropping alpha keeps every palette tag non-negative and so apart from
						// the natural button; for example 0xFFFF0000 is stored as 0x00FF0000.
						b.setTag(color & 0xffffff);
						b.setOnClickListener(onClickListener);
						GradientDrawable gdrawable = new GradientDrawable();
						gdrawable.setCornerRadius(2 * density);
						gdrawable.setColor(color);
						b.setImageDrawable(gdrawable);
						int w = (int)(44 * density);
						LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(w, w);
						lparam.setMargins((int)(1 * density), 0, 0, 0);
						colors.addView(b, lparam);
					}
					cols.recycle();
					selColorBtn = null;
				}
				if (selColorBtn != null)
					selColorBtn.setBackgroundColor(Color.TRANSPARENT);
				
				// Puts the cursor back on the button for the current colour; a saved colour
				// missing from the palette leaves no cursor.
				if (maskColor < 0) {
					selColorBtn = findViewById(R.id.natural);
				} else {
					selColorBtn = colors.findViewWithTag(maskColor);
				}
				if (selColorBtn != null)
					selColorBtn.setBackgroundResource(R.drawable.selcursor);
				
		    	enterState(STATE_COLOR);
			}
		});
		
		findViewById(R.id.main_lib).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving for the library or camera goes through saveOnExit so unsaved edits
				// prompt first.
				saveOnExit(EXIT_LIBRARY);
			}
		});

		findViewById(R.id.main_cam).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveOnExit(EXIT_CAMERA);
			}
		});
		
		findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(EditorActivity.this, StampListActivity.class));
			}
		});
		
		(v = findViewById(R.id.stamp_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No vertex buffer means no stamp texture is loaded, so confirming clears the
				// baked stamp. Otherwise the GL thread projects the quad's corners into coords and
				// the callback bakes them on the UI thread.
				if (stampRenderer.vertexBuffer == null) {
	    			stampMaskBackup = null;
	    			stampSprite.hide();
					stampSprite.resetStamp();
		    		exitState(STATE_STAMP);
			    } else {
			    	// Filled by applyStamp with four corners as x,y fractions of the viewport.
			    	float[] coords = new float[8];
			    	stampRenderer.applyStamp(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < 8; i += 2) {
								Log.i("applyStamp", "" + coords[i] + "," + coords[i + 1]);
							}
							// The stamp is baked but kept hidden when it was placed on contours,
							// since those draw their own warped copies.
							stampSprite.setStamp(stampRenderer.stampBmp, coords, stampWork);
							if (stampMaskMode)
								stampSprite.hide();
							else
								stampSprite.show();
							stampMaskBackup = null;
				    		exitState(STATE_STAMP);
				    		dirty = true;
						}
					}, coords);
			    }
			}
		});

		(v = findViewById(R.id.stamp_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel restores the texture of the last confirmed stamp and the set of contours
				// that carried it when stamp mode was entered, or clears all contour stamps when
				// there was no such set.
				stampRenderer.setTexture(stampSprite.getStampSetting().stamp);
				if (stampMaskBackup != null && stampRenderer.stampBmp != null) {
					for (EditorView.Sprite s : editor.getSprites()) {
						if (s instanceof ContourSprite) {
							ContourSprite c = (ContourSprite)s;
							c.setStamp(stampMaskBackup.contains(c) ? stampRenderer.stampBmp : null);
						}
					}
					stampMaskMode = true;
				} else {
					clearStampMask();
					stampMaskMode = false;
				}
				stampMaskBackup = null;
				stampMoved();
	    		exitState(STATE_STAMP);
			}
		});
		stateBack.put(STATE_STAMP, v);
		
		findViewById(R.id.pers_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving 3D mode counts as a stamp change only when tilt or roll is non-zero.
				slideOut(perscontroller, "translationY", 120 * density, 100);
	    		exitState(STATE_STAMP3D);
				if (stampWork.thumbr != 0.0f || stampWork.rotate != 0.0f)
					stampMoved();
			}
		});

		(v = findViewById(R.id.pers_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideOut(perscontroller, "translationY", 120 * density, 100);
				// Restores the jog and perspective bar from the copy taken when 3D mode opened;
				// onDrawFrame reads tilt and roll back from the jog, so stampWork follows on the
				// next frame.
				stampWorkBackup.setPersJog(persJog);
				persBar.setProgressAndThumb(stampWorkBackup.getPersBarPosition());
				stampWork.pers = stampWorkBackup.pers;
	    		exitState(STATE_STAMP3D);
	    		overlayView.requestRender();
			}
		});
		stateBack.put(STATE_STAMP3D, v);

		findViewById(R.id.main_act).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intentPicture();
			}
		});
		
		(v = findViewById(R.id.manual)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops detection and leaves detect state straight away; the detect thread still
				// ends, but aborted keeps it from adding sprites.
				aborted = true;
				eracer.abort();
				progressscreen.setVisibility(View.GONE);
				exitState(STATE_DETECT);
			}
		});
		stateBack.put(STATE_DETECT, v);

		findViewById(R.id.redo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Aborts detection and closes the editor.
				aborted = true;
				eracer.abort();
				finish();
			}
		});
		
		findViewById(R.id.stamp_reset).setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// When the stamp has been changed, restores default settings, syncs jog and
				// sliders, shows the trash icon and leaves mask mode. Otherwise the same button
				// drops the current stamp image.
				if (stampMoved) {
					synchronized(stampWork) {
						stampWork.reset();
						stampWork.setPersJog(persJog);
						alphaSlider.setProgress((int) (stampWork.alpha * 255));
						persBar.setProgressAndThumb(stampWork.getPersBarPosition());
					}
					((Button)v).setText("");
					((Button)v).setPadding((int)(38 * density), 0, 0, 0);
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.trash, 0, 0, 0);
					stampMaskMode = false;
					stampMask = null;
					stampRenderer.hidden = false;
					clearStampMask();
					// Cleared after the slider updates, whose listeners would otherwise call
					// stampMoved.
					stampMoved = false;
					editor.redraw();
				} else {
					stampWork.stamp = null;
					stampRenderer.setTexture(null);
				}

				overlayView.requestRender();
			}
		});

		findViewById(R.id.stamp_3d).setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Snapshot for the 3D cancel button.
				stampWorkBackup = stampWork.clone();
				slideIn(perscontroller, "translationY", 120 * density, 100);
	    		enterState(STATE_STAMP3D);
			}
		});

		btnMaskManual = (ImageButton) findViewById(R.id.mask_manual);
		btnMaskManual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the selected contour between rectangle handles and free four-corner
				// editing.
				if (currSprite != null) {
					currSprite.toggleManualMode();
				}
			}
		});

		btnMaskAdd = (ImageButton) findViewById(R.id.mask_add);
		btnMaskAdd.setOnClickListener(onAddMaskListener);

		// A click follows addMask; a long click always opens the detect menu.
		btnMainAdd = (ImageButton) findViewById(R.id.main_add);
		btnMainAdd.setOnClickListener(onAddMaskListener);
		btnMainAdd.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				popupMenu(R.id.detectmenu, (int) v.getX());
				return true;
			}
		});

		findViewById(R.id.detectauto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishPopupMenu();
				// Automatic detection replaces every existing contour sprite.
				updateAddButton(false);
				detect();
			}
		});

		findViewById(R.id.detectmanual).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishPopupMenu();
				// Turns on tap-to-add and greys out the manual entry.
				updateAddButton(true);
				setButtonEnabled(R.id.detectmanual, false);
			}
		});

		// Runs before any state is pushed; with viewmode at -1 this sets every panel for normal
		// mode.
		setViewMode(STATE_NORMAL);

		findViewById(R.id.color_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen colour is saved only on OK; cancel reloads the saved value and
				// rebuilds the masks.
				sharedPref.edit().putInt("maskColor", maskColor).commit();
				exitState(STATE_COLOR);
			}
		});
		
		(v = findViewById(R.id.color_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maskColor = sharedPref.getInt("maskColor", Color.WHITE);
				updateMaskColor();
				exitState(STATE_COLOR);
			}
		});
		stateBack.put(STATE_COLOR, v);
		
		final Intent intent = getIntent();
		eracer = new NumberMask();

		// A caller can mark the image as already unsaved.
		dirty = intent.getBooleanExtra("notsaved", false);
		
		// The wait screen covers the UI until the image is loaded and the first detection decision
		// is made.
		findViewById(R.id.wait).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// With a file path, orientation -1 makes loadImage read EXIF; otherwise the image
				// comes from the media store by id and is rotated by the given degrees, and any
				// failure closes the editor.
				String path = intent.getStringExtra("path");
				if (path != null) {
					bm = loadImage(path, intent.getIntExtra("orientation", -1));
				} else {
					long id = intent.getLongExtra("id", 0);
					int ori = intent.getIntExtra("orientation", 0);
					if (id != 0) {
						try {
							Uri bmpUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
							bm = MediaStore.Images.Media.getBitmap(getContentResolver(), bmpUri);
							if (ori != 0) {
								Matrix mat = new Matrix();
								mat.postRotate(ori);
								bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
							}
						} catch (Exception e) {
							finish();
							return;
						}
					}
				}

				// Editor and detector get the bitmap on this thread; the UI-thread step then
				// starts detection or, with auto recognition off, sets addMask to -1 so the add
				// button opens the detect menu.
				editor.setBitmap(bm);
				
				eracer.init(bm);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (sharedPref.getBoolean("autorecognition", true)) {
							setButtonEnabled(R.id.detectmanual, false);
							addMask = 0;
							detect();
						} else {
							btnMainAdd.setImageResource(R.drawable.recog);
							setButtonEnabled(R.id.detectmanual, true);
							addMask = -1;
						}
						findViewById(R.id.wait).setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the topmost overlay first: guide message, save prompt, then popup menu. With
		// no overlay it clicks the back button of the top state. On an empty stack getLast throws,
		// and the catch turns that into saveOnExit, so back in normal mode leaves the editor.
		boolean r = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (guideMsg != null && guideMsg.getVisibility() == View.VISIBLE) {
					guideMsg.setVisibility(View.GONE);
				} else if (saveAlert != null && saveAlert.getVisibility() == View.VISIBLE) {
					saveAlert.setVisibility(View.GONE);
				} else if (popupmenu.getVisibility() == View.VISIBLE) {
					popupmenu.setVisibility(View.GONE);
				} else {
					if (stateBack.containsKey(stateStack.getLast()))
						stateBack.get(stateStack.getLast()).callOnClick();
				}
			} catch (Exception e) {
				Log.i("onKeyDown", "" + e);
				saveOnExit(EXIT_FINISH);
			}
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}
	
	/**
	 * Consumes every touch so views behind an overlay receive nothing.
	 */
	OnTouchListener modalTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	OnClickListener onAddMaskListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With auto recognition off the button opens the detect menu; otherwise it toggles
			// tap-to-add, 0 becoming 1 and 1 becoming 0.
			if (addMask < 0) {
				popupMenu(R.id.detectmenu, (int) v.getX());
			} else {
				updateAddButton(addMask == 0);
			}
		}
	};


	/**
	 * Pushing the state already on top is ignored, so reselecting a sprite while in mask state
	 * adds no second entry.
	 */
	void enterState(int state) {
		synchronized (stateStack) {
			if (!stateStack.isEmpty()) {
				if (stateStack.getLast() == state)
					return;
			}
			stateStack.addLast(state);
		}
    	setViewMode(state);
	}

	/**
	 * Only the top state can be left; a stale call, such as the detect thread ending after the
	 * manual button already exited, changes nothing.
	 */
	void exitState(int state) {
		synchronized (stateStack) {
			if (stateStack.isEmpty())
				return;
			if (stateStack.getLast() != state)
				return;
			stateStack.removeLast();
		}
		setViewMode(stateStack.isEmpty() ? STATE_NORMAL : stateStack.getLast());
	}

	void setViewMode(int state) {
		int lastmode = viewmode;
		// Only the mode bits decide panels, so entering STAMP3D from STAMP is not a mode change
		// and rebuilds nothing.
		viewmode = (state & STATE_MODEMASK);
		// Panels are rebuilt only on an actual mode change. Entering stamp mode copies the saved
		// setting into stampWork; leaving it redraws the editor, which draws the free stamp again.
		if (viewmode != lastmode) {
			if (viewmode == STATE_STAMP) {
				slideIn(stampsel, "translationY", 60 * density, 100);
			} else if (lastmode == STATE_STAMP) {
				slideOut(stampsel, "translationY", 60 * density, 100);
				editor.redraw();
			}
			stampmenu.setVisibility(viewmode == STATE_STAMP ? View.VISIBLE : View.GONE);
			mainmenu.setVisibility(viewmode == STATE_NORMAL ? View.VISIBLE : View.GONE);
			maskmenu.setVisibility(viewmode == STATE_MASK ? View.VISIBLE : View.GONE);
			((ViewGroup)alphaSlider.getParent()).setVisibility(viewmode == STATE_STAMP ? View.VISIBLE : View.GONE);
			// Editor touches are disabled in stamp mode so gestures reach the GL overlay.
			editor.setEnable(viewmode != STATE_STAMP);
			overlayView.setVisibility(viewmode == STATE_STAMP ? View.VISIBLE : View.INVISIBLE);
			colormenu.setVisibility(viewmode == STATE_COLOR ? View.VISIBLE : View.GONE);
			if (viewmode == STATE_COLOR) {
				slideIn(colorsel, "translationY", 60 * density, 100);
			} else if (lastmode == STATE_COLOR) {
				slideOut(colorsel, "translationY", 60 * density, 100);
			}
			findViewById(R.id.setting).setVisibility(
					viewmode == STATE_STAMP ? View.INVISIBLE : View.VISIBLE);
			findViewById(R.id.help).setVisibility(
					viewmode == STATE_STAMP ? View.VISIBLE : View.INVISIBLE);
			
			if (viewmode == STATE_STAMP) {
				// Entering stamp mode: the backup records which contours carry the stamp so cancel
				// can restore them, and the GL preview stays hidden while the stamp is on
				// contours.
				editor.initView();
				synchronized (stampWork) {
					stampWork.set(stampSprite.getStampSetting());
					stampRenderer.setTexture(stampWork.stamp);
					stampWork.setPersJog(persJog);
					alphaSlider.setProgress((int) (stampWork.alpha * 255));
					persBar.setProgressAndThumb(stampWork.getPersBarPosition());
					if (stampMaskMode) {
						stampMaskBackup = new HashSet<ContourSprite>();
						for (EditorView.Sprite s : editor.getSprites()) {
							if (s instanceof ContourSprite) {
								ContourSprite c = (ContourSprite)s;
								if (c.stampBmp != null)
									stampMaskBackup.add(c);
							}
						}
					} else {
						stampMaskBackup = null;
					}
					stampMaskCount = 0;
					stampMask = null;
					stampRenderer.hidden = stampMaskMode;
				}
				Log.i("setViewMode", "thumbr" + stampSprite.getStampSetting().thumbr + "," + stampWork.thumbr);
				updateStamps();
				if (stampMaskMode)
					countStampMask();
			}
		}
	}
	
	int stampMaskCount = 0;

	HashSet<ContourSprite> stampMaskBackup; 
	
	/**
	 * Recounts contour sprites that currently carry a warped stamp.
	 */
	void countStampMask() {
		stampMaskCount = 0;
		for (EditorView.Sprite s : editor.getSprites()) {
			if (s instanceof ContourSprite) {
				ContourSprite c = (ContourSprite)s;
				if (c.stampBmp != null)
					stampMaskCount++;
			}
		}
	}

	/**
	 * setStamp(null) recycles each contour's stamp bitmap and starts its pop animation.
	 */
	void clearStampMask() {
		stampMaskCount = 0;
		for (EditorView.Sprite s : editor.getSprites()) {
			if (s instanceof ContourSprite)
				((ContourSprite)s).setStamp(null);
		}
	}
	

	/**
	 * The first change after a reset swaps the button's trash icon for the reset text; the reset
	 * click swaps it back.
	 */
	void stampMoved() {
		if (!stampMoved) {
			stampMoved = true;
			Button b = (Button)findViewById(R.id.stamp_reset);
			b.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			b.setPadding(0, 0, 0, 0);
			b.setText(R.string.reset);
		}
	}

	ContourSprite stampMask;
	StampSetting stampWorkBackup;
	StampSetting stampWork = new StampSetting();
	boolean stampMaskMode = false;

	/**
	 * The previous sprite only redraws when deactivated. Selecting pushes mask state and
	 * deselecting pops it, and the manual button icon follows the new sprite's edit mode.
	 */
	void setCurrSprite(ContourSprite s) {
		if (currSprite != s) {
			if (currSprite != null)
				currSprite.deactivate();

			currSprite = s;

			if (s != null) {
				enterState(STATE_MASK);
			} else {
				exitState(STATE_MASK);
			}

			btnMaskManual.setImageResource(currSprite != null && currSprite.freeTetragon 
					? R.drawable.img_camera_manual_02_a 
							: R.drawable.img_camera_manual_02);
		}
	}

	/**
	 * Negative orientation means read EXIF; only 90, 180 and 270 rotate, so other EXIF values
	 * leave -1 and the bitmap unrotated. On IOException the decoded bitmap is returned as is.
	 */
	Bitmap loadImage(String path, int orientation) {
		Bitmap bmp = BitmapFactory.decodeFile(path);
		try {
			if (orientation < 0) {
				ExifInterface exif = new ExifInterface(path);
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
				case ExifInterface.ORIENTATION_ROTATE_90:  orientation = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: orientation = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: orientation = 270; break;
				}
			}
			if (orientation > 0) {
				Matrix mat = new Matrix();
				mat.postRotate(orientation);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}


	/**
	 * Animates the property from the offset to 0 over speed ms, e.g. translationY from 60 *
	 * density to its resting place.
	 */
	void slideIn(final View view, final String prop, float from, int speed) {
		view.setVisibility(View.INVISIBLE);
		ObjectAnimator a = ObjectAnimator.ofFloat(view, prop, from, 0.0f);
		a.setDuration(speed);
		a.start();
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Animates from rest to the offset, then hides the view with GONE when the animation ends.
	 */
	void slideOut(final View view, final String prop, float to, int speed) {
		ObjectAnimator a = ObjectAnimator.ofFloat(view, prop, 0, to);
		a.setDuration(speed);
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
			}
		});
		a.start();
	}

	void popupMenu(int id, int left) {
		// Only one popup shows at a time: the other is hidden, this one is placed by left margin,
		// and the full-screen popup layer catches outside taps.
		if (id != R.id.fxmenu) findViewById(R.id.fxmenu).setVisibility(View.GONE);
		if (id != R.id.detectmenu) findViewById(R.id.detectmenu).setVisibility(View.GONE);
		View v = findViewById(id);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) v.getLayoutParams();
		param.setMargins(left, 0, 0, 0);
		v.setLayoutParams(param);
		slideIn(v, "translationY", 123 * density, 100);
		popupmenu.setVisibility(View.VISIBLE);
	}

	void finishPopupMenu() {
		popupmenu.setVisibility(View.GONE);
	}

	void setButtonEnabled(int id, boolean enabled) {
		ImageButton b = (ImageButton) findViewById(id);
		b.setEnabled(enabled);
		// Disabled buttons get a half-transparent black tint; 0 removes the tint.
		b.setColorFilter(enabled ? 0 : 0x80000000);
	}

	/**
	 * Each contour sprite rebuilds its mask on its own thread using the current maskColor.
	 */
	void updateMaskColor() {
		for (EditorView.Sprite s : editor.getSprites()) {
			if (s instanceof ContourSprite) 
				((ContourSprite)s).updateMask();
		}
	}
	
	
	/**
	 * Saves the composited image as a JPEG at quality 80 in a folder under DCIM, named by a
	 * minute-resolution timestamp. If that name exists, "1", "2" and so on are appended until
	 * createNewFile succeeds. The file is then registered in the media store by path, and dirty is
	 * cleared.
	 */
	void saveToCameraRoll(final Runnable finish) {
		findViewById(R.id.wait).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// Built off the UI thread; a null result skips writing, leaves dirty set and shows
				// the save alert.
				Bitmap bmp = editor.buildImage();
				if (bmp != null) {
					try {
						File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
						File dir = new File(pathExternalPublicDir, "DRARINO");
						dir.mkdir();
						String fname = DateFormat.format("yyyyMMddkkmm", System.currentTimeMillis()).toString();
						String sufix = "";
						int i = 0;
						for (;;) {
							File file = new File(dir, fname + sufix + ".jpg");
							if (file.createNewFile()) {
								Log.i("saveToCameraRoll", file.getAbsolutePath());
								FileOutputStream fileoutputstream = new FileOutputStream(file);
								bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileoutputstream);
								fileoutputstream.close();
								
								ContentValues values = new ContentValues(4);
								values.put(MediaStore.Images.Media.TITLE, file.getName());
								values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
								values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
								values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
								getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								dirty = false;
								break;
							}
							sufix = "" + ++i;
						}
					} catch (Exception e) {
						// dirty stays set: the message below tells of it and finish is not run.
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.wait).setVisibility(View.GONE);
						if (dirty)
							guideMessage(R.string.alert_save, 0);
					}
				});
				
				// Posted after the wait-screen hide, so finish runs once the wait screen is gone, and
				// only after a successful save.
				if (finish != null && !dirty) {
					handler.post(finish);
				}
			}
		}).start();
	}

	
	/**
	 * Writes the image to the app's external cache as a JPEG named by milliseconds plus a counter,
	 * trying up to 1000 names, then offers a chooser whose main target saves to the camera roll,
	 * with sharing apps as extra choices.
	 */
	void intentPicture() {
		findViewById(R.id.wait).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = editor.buildImage();
				if (bmp != null) {
					try {
						File dir = getExternalCacheDir();
						int i = 0;
						for (;;) {
							File file = new File(dir, "" + (System.currentTimeMillis() + i) + ".jpg");
							if (file.createNewFile()) {
								FileOutputStream fileoutputstream = new FileOutputStream(file);
								bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileoutputstream);
								fileoutputstream.close();
								
								Intent it = new Intent(Intent.ACTION_SEND);
								it.putExtra(Intent.EXTRA_TEXT, "#DrarinoCamera");
								it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
								it.setType("image/jpeg");
								PackageManager pm = getPackageManager();
								SharedPreferences pref = getSharedPreferences("export", Context.MODE_PRIVATE);
								List<ResolveInfo> lract = pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
								List<LabeledIntent> shareIntentList = new ArrayList<LabeledIntent>();
								Pattern pattern = Pattern.compile("mail|twitter|tweet|instagram|facebook", Pattern.CASE_INSENSITIVE);
								for (ResolveInfo ri : lract) {
									// Per-activity switches live in the "export" preferences; when
									// none is stored, activities whose class name matches the
									// pattern are offered and others are only logged.
									if (pref.getBoolean(ri.activityInfo.name, pattern.matcher(ri.activityInfo.name).find())) {
										Intent shareIntent = new Intent(it);
										shareIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
										shareIntentList.add(new LabeledIntent(shareIntent, ri.activityInfo.packageName, ri.loadLabel(pm), ri.icon));
									} else {
										Log.i("intentPicture", ""+ri.activityInfo.name);
									}
								}
								
								Intent save = new Intent(it);
								save.setClass(EditorActivity.this, SaveToCameraRollActivity.class);
								Intent chooser = Intent.createChooser(save, "Share with...");
								chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, 
										shareIntentList.toArray(new LabeledIntent[shareIntentList.size()]));
								// Request code 1 is checked in onActivityResult to clear dirty
								// once the export succeeds.
								startActivityForResult(chooser, 1);
								
								break;
							}
							if(++i > 1000) {
								throw new Exception("Cannot create file.");
							}
						}
					} catch (Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								guideMessage(R.string.alert_share, 0);
							}
						});
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.wait).setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			 // Only the share chooser uses code 1.
			 Log.i("onActivityResult", "" + resultCode);
			 // RESULT_OK marks the image as exported.
			 if (resultCode == RESULT_OK) {
				 dirty = false;
			 }
		 }
	}

	
	
	@Override
	protected void onResume() {
		super.onResume();
		// GLSurfaceView must be told of pause and resume so its render thread and context follow
		// the activity.
		overlayView.onResume();
		// Rebuilds the stamp list only if the stored data changed since updateStamps last ran, as
		// recorded in stampstate.
		if (viewmode == STATE_STAMP && ((AutomocamApp)getApplication()).getDataManager().getUpdateState() != stampstate)
			updateStamps();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overlayView.onPause();
	}


	@Override
	public void onPersJogChange(int event) {
		// onDrawFrame reads the jog's angles itself, so a redraw request is enough.
		overlayView.requestRender();
	}
	
	/**
	 * One detected or added region: its mask bitmap is drawn behind everything, and its outline,
	 * handles and any warped stamp in front. It edits either contour.rect through two corner
	 * handles or a free four-corner tetragon through corner and edge-midpoint handles.
	 */
	public class ContourSprite implements EditorView.Sprite {
		NumberMask.Contour contour;
		Bitmap bmp;
		/**
		 * Four x,y corners in image coordinates, created on the first switch to manual mode and
		 * kept afterwards.
		 */
		float[] tetragon;
		/**
		 * Floored top-left image position of stampBmp, set by setStamp.
		 */
		float[] stampPos;
		Bitmap stampBmp;
		boolean freeTetragon = false;

		ContourSprite(NumberMask.Contour contour) {
			this.contour = contour;
			// The colour mask is used only when a colour is set, meaning maskColor is non-negative.
			bmp = contour.getMaskedImage((maskColor >= 0 ? NumberMask.MASKIMG_COLORMASK : NumberMask.MASKIMG_NATURALMASK) | NumberMask.MASKIMG_TRANSPARENT, maskColor);
		}

		@Override
		public void drawBack(Canvas canvas, Matrix matrix, boolean output) {
			if (bmp != null) {
				Matrix m = new Matrix(matrix);
				m.preTranslate(contour.maskrect.left, contour.maskrect.top);
				canvas.drawBitmap(bmp, m, null);
			}
		}
		
		/**
		 * anim_t is the end time in ms; 0 means no animation is running.
		 */
		long anim_t0, anim_t = 0;
		float anim_a;
		
		/**
		 * Amplitude per remaining ms, so 6 over 800 ms gives 0.0075; the editor keeps redrawing
		 * while drawFront returns true.
		 */
		void popAnimation(float a, int l) {
			anim_t0 = SystemClock.elapsedRealtime();
			anim_t = anim_t0 + l;
			anim_a = a / l;
			editor.startAnimation();
		}
		
		@Override
		public boolean drawFront(Canvas canvas, Matrix matrix, boolean output) {
			if (stampBmp != null) {
	    		Matrix m = new Matrix(matrix);
				m.preTranslate(stampPos[0], stampPos[1]);
				canvas.drawBitmap(stampBmp, m, null);
			}
			
			// In stamp mask mode every contour gets a circle through its mapped rect's corners,
			// red when carrying the stamp and green otherwise. Its radius swings by d dp: at the
			// start t is 0.5 and sin(0.25 * 6π) is -1, so d = -1 * 800 * 0.0075 = -6, shrinking
			// linearly to 0.
			if (viewmode == STATE_STAMP && stampMaskMode) {
				float d = 0;
				long tm = SystemClock.elapsedRealtime();
				if (anim_t > tm) {
					float t = (tm - anim_t0 + 500) / 1000.0f;
					d = FloatMath.sin((t * t) * (float) Math.PI * 6) * (anim_t - tm) * anim_a;
				}
				
				RectF rect = new RectF(contour.rect);
	        	matrix.mapRect(rect);
	        	float x = (rect.right - rect.left) / 2;
	        	float y = (rect.bottom - rect.top) / 2;
	        	float r = FloatMath.sqrt(x * x + y * y) + (d * density);
	        	thickpaint.setColor(stampBmp != null ? Color.RED : Color.GREEN);
	        	canvas.drawCircle(rect.left + x, rect.top + y, r, thickpaint);
				return anim_t > tm;
			}
			
			// Handles are not drawn in stamp mode or into the exported image.
			if (viewmode == STATE_STAMP || output)
				return false;
			
			if (currSprite == this) {
				// Free mode draws the closed quad plus dots at each corner and each edge midpoint;
				// j wraps from the last corner back to the first.
				if (freeTetragon) {
					float r = 3 * density;
					rectpaint.setColor(0xFFFF008F);
					dotpaint.setColor(0xFFFF008F);
					float[] pos = new float[tetragon.length];
					matrix.mapPoints(pos, tetragon);
					Path path = new Path();
					for (int i = 0; i < pos.length; i += 2) {
						int j = (i + 2) % pos.length;
						if (i == 0) {
							path.moveTo(pos[i], pos[i+1]);
						} else {
							path.lineTo(pos[i], pos[i+1]);
						}
						canvas.drawCircle(pos[i], pos[i+1], r, dotpaint);
						canvas.drawCircle((pos[i]+pos[j])/2, (pos[i+1]+pos[j+1])/2, r, dotpaint);
					}
					path.close();
					canvas.drawPath(path, rectpaint);
				} else {
					// Rectangle mode leaves 2r gaps at the top-left and bottom-right corners,
					// where the triangular handles sit; the lines are drawn only when both sides
					// exceed 2r.
					float r = 8 * density;
					rectpaint.setColor(0xFFC0FF00);
					dotpaint.setColor(0xFFC0FF00);
					RectF rect = new RectF(contour.rect);
					matrix.mapRect(rect);
					if (rect.right - rect.left > r * 2 && rect.bottom - rect.top > r * 2) {
						canvas.drawLines(new float[] {
								rect.left + r*2, rect.top, rect.right, rect.top, 
								rect.right, rect.top, rect.right, rect.bottom - r*2}, rectpaint);
						canvas.drawLines(new float[] {
								rect.left, rect.top + r*2, rect.left, rect.bottom, 
								rect.left, rect.bottom, rect.right - r*2, rect.bottom}, rectpaint);
					}
					Path path = new Path();
					path.moveTo(rect.left, rect.top);
					path.lineTo(rect.left + r, rect.top);
					path.lineTo(rect.left, rect.top + r);
					path.close();
					canvas.drawPath(path, dotpaint);
					
					Path path2 = new Path();
					path2.moveTo(rect.right, rect.bottom);
					path2.lineTo(rect.right - r, rect.bottom);
					path2.lineTo(rect.right, rect.bottom - r);
					path2.close();
					canvas.drawPath(path2, dotpaint);
				}
			} else {
				// Unselected contours get a cyan box, dashed when no frame was detected; the paint
				// is shared, so the dash is removed again after drawing.
				rectpaint.setColor(0xFF00FFFF);
				if (contour.frameDetected() == false) {
					rectpaint.setPathEffect(new DashPathEffect(new float[] {2.0f, 2.0f}, 0.0f));
				}
				RectF rect = new RectF(contour.rect);
				matrix.mapRect(rect);
				canvas.drawRect(rect, rectpaint);
		        rectpaint.setPathEffect(null);
			}
			return false;
		}

		@Override
		public boolean hitTest(float[] point) {
			// Widens the box so each half-side is at least b image pixels. At density 2 and view
			// scale 1, b is 80, so a 40 px wide rect gets bw 60 and a 160 px wide hit area.
			float b = TABRADIUS * density / editor.getViewScale();
			float bw = max(0, b - (contour.rect.right - contour.rect.left) / 2);
			float bh = max(0, b - (contour.rect.bottom - contour.rect.top) / 2);
			return 
					contour.rect.left - bw < point[0] &&
					contour.rect.right + bw > point[0] &&
					contour.rect.top - bh < point[1] &&
					contour.rect.bottom + bh > point[1];
		}

		/**
		 * Returns TOUCHRES_REDRAW when finished or selected, TOUCHRES_CANCEL when moved too far to
		 * count as a tap, TOUCHRES_ROUPE when a handle is grabbed, and both while one is dragged.
		 */
		@Override
		public int touch(float[] point, int action) {
			int result = 0;
			// Not yet selected: touch-down records the point, moving more than 4 dp in view space
			// cancels the tap, and touch-up selects this sprite.
			if (currSprite != this) {
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					lastpoint = point;
					break;
				case MotionEvent.ACTION_UP:
					setCurrSprite(this);
					result |= TOUCHRES_REDRAW;
					break;
				case MotionEvent.ACTION_MOVE:
					float b = 4 * density / editor.getViewScale();
					if (abs(point[0] - lastpoint[0]) > b || abs(point[1] - lastpoint[1]) > b)
						return TOUCHRES_CANCEL;
					break;
				}
				return result;
			}
			
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				// touchpoint codes are 0 and 1 for rect corners, 2 to 5 for tetragon corners and 6
				// to 9 for edge midpoints, with distance taken as the larger of |dx| and |dy|. A
				// handle is grabbed only when its distance is below TABRADIUS * density.
				if (freeTetragon) {
					float ptx = tetragon[0], pty = tetragon[1];
					touchpoint = 2;
					float d0 = max(abs(tetragon[0] - point[0]), abs(tetragon[1] - point[1]));
					// From i = 0, so the first edge's midpoint is tested too; corner 0 is already d0.
					for (int i = 0; i < tetragon.length; i += 2) {
						float d1 = max(abs(tetragon[i] - point[0]), abs(tetragon[i+1] - point[1]));
						if (d1 < d0) {
							d0 = d1;
							touchpoint = i / 2 + 2;
							ptx = tetragon[i];
							pty = tetragon[i+1];
						}

						int j = (i + 2) % tetragon.length;
						d1 = max(abs((tetragon[i] + tetragon[j]) / 2 - point[0]), abs((tetragon[i+1] + tetragon[j+1]) / 2 - point[1]));
						if (d1 < d0) {
							d0 = d1;
							touchpoint = i / 2 + 6;
							ptx = (tetragon[i] + tetragon[j]) / 2;
							pty = (tetragon[i+1] + tetragon[j+1]) / 2;
						}
					}
					if (d0 < TABRADIUS * density) {
						// The offset keeps the handle from jumping to the finger; drags add it
						// back.
						touchoffset.x = ptx - point[0];
						touchoffset.y = pty - point[1];
						result |= TOUCHRES_ROUPE;
						editor.setFocalPoint(ptx, pty);
					} else {
						touchpoint = -1;
					}
				} else {
					// Rectangle mode grabs whichever of the top-left or bottom-right corner is
					// nearer, if within reach.
					touchpoint = -1;

					float d0 = max(abs(contour.rect.left - point[0]), abs(contour.rect.top - point[1]));
					float d1 = max(abs(contour.rect.right - point[0]), abs(contour.rect.bottom - point[1]));
					if (d0 < d1) {
						if (d0 < TABRADIUS * density) {
							touchpoint = 0;
							touchoffset.x = contour.rect.left - point[0];
							touchoffset.y = contour.rect.top - point[1];
							result |= TOUCHRES_ROUPE;
							editor.setFocalPoint(contour.rect.left, contour.rect.top);
						}
					} else {
						if (d1 < TABRADIUS * density) {
							touchpoint = 1;
							touchoffset.x = contour.rect.right - point[0];
							touchoffset.y = contour.rect.bottom - point[1];
							result |= TOUCHRES_ROUPE;
							editor.setFocalPoint(contour.rect.right, contour.rect.bottom);
						}
					}
				}
				break;
				}
			case MotionEvent.ACTION_MOVE:
				if (touchpoint >= 0) {
					if (touchpoint < 2) {
						switch (touchpoint) {
						case 0:
							// Corners are clamped to keep at least 8 px of width and height; with
							// right at 100, dragging left to 95 leaves it at 92.
							contour.rect.left = (int)min(point[0] + touchoffset.x, contour.rect.right - 8);
							contour.rect.top = (int)min(point[1] + touchoffset.y, contour.rect.bottom - 8);
							result |= TOUCHRES_REDRAW | TOUCHRES_ROUPE;
							editor.setFocalPoint(contour.rect.left, contour.rect.top);
							break;
						case 1:
							contour.rect.right = (int)max(point[0] + touchoffset.x, contour.rect.left + 8);
							contour.rect.bottom = (int)max(point[1] + touchoffset.y, contour.rect.top + 8);
							result |= TOUCHRES_REDRAW | TOUCHRES_ROUPE;
							editor.setFocalPoint(contour.rect.right, contour.rect.bottom);
							break;
						}
					} else if (touchpoint < 6) {
						// Corner handle 3 maps to i = 2, the second corner's x and y.
						int i = (touchpoint - 2) * 2;
						tetragon[i] = point[0] + touchoffset.x;
						tetragon[i+1] = point[1] + touchoffset.y;
						result |= TOUCHRES_REDRAW | TOUCHRES_ROUPE;
						editor.setFocalPoint(tetragon[i], tetragon[i+1]);
					} else {
						// Moves both ends of the edge by the same delta so its midpoint follows
						// the finger; handle 9 gives i = 6 and j wraps to 0.
						int i = (touchpoint - 6) * 2;
						int j = (i + 2) % tetragon.length;
						float dx = point[0] + touchoffset.x - (tetragon[i] + tetragon[j]) / 2;
						float dy = point[1] + touchoffset.y - (tetragon[i+1] + tetragon[j+1]) / 2;
						tetragon[i] += dx;
						tetragon[i+1] += dy;
						tetragon[j] += dx;
						tetragon[j+1] += dy;
						result |= TOUCHRES_REDRAW | TOUCHRES_ROUPE;
						editor.setFocalPoint(point[0] + touchoffset.x, point[1] + touchoffset.y);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The mask is rebuilt only when a handle drag ends.
				if (touchpoint >= 0) {
					touchpoint = -1;
					updateMask();
					result |= TOUCHRES_REDRAW;
				}
				break;
			}
			return result;
		}

		void deactivate() {
			editor.redraw();
		}

		/**
		 * The mask is cleared first so the old one is not drawn while the new outline is computed.
		 * A false outline result leaves no mask, and a carried stamp is warped again to the new
		 * outline.
		 */
		synchronized void updateMask() {
			bmp = null;
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (freeTetragon) {
						bmp = contour.setOutline(tetragon)  ? 
								contour.getMaskedImage((maskColor >= 0 ? NumberMask.MASKIMG_COLORMASK : NumberMask.MASKIMG_NATURALMASK) | NumberMask.MASKIMG_TRANSPARENT, 
										maskColor) : null;
					} else {
						bmp = contour.findOutline()  ? 
								contour.getMaskedImage((maskColor >= 0 ? NumberMask.MASKIMG_COLORMASK : NumberMask.MASKIMG_NATURALMASK) | NumberMask.MASKIMG_TRANSPARENT, 
										maskColor) : null;
					}
					
					if (stampBmp != null) {
						setStamp(stampRenderer.stampBmp);
					}
					editor.redraw();
				}
			}).start();
		}
		
		void toggleManualMode() {
			freeTetragon = !freeTetragon;
			// Seeds the tetragon from a four-point outline, otherwise from the rect corners in
			// order top-left, top-right, bottom-right, bottom-left.
			if (freeTetragon && tetragon == null) {
				float[] t = contour.getOutline();
				if (t.length != 8) {
					tetragon = new float[8];
					tetragon[0] = tetragon[6] = contour.rect.left;
					tetragon[2] = tetragon[4] = contour.rect.right;
					tetragon[1] = tetragon[3] = contour.rect.top;
					tetragon[5] = tetragon[7] = contour.rect.bottom;
				} else {
					tetragon = t;
				}
			}
			updateMask();
			editor.redraw();
			
			btnMaskManual.setImageResource(freeTetragon ? R.drawable.img_camera_manual_02_a : R.drawable.img_camera_manual_02);
		}

		/**
		 * Reorders four corners to start at the upper of the two leftmost points and run top-left,
		 * top-right, bottom-right, bottom-left. Input TL,BL,BR,TR gives i0 0 and i1 1, the next
		 * index, so d is -2 and j visits 0,6,4,2; -2 & 6 is 6, which wraps the walk.
		 */
		float[] normalizeRect(float[] t) {
			float[] r = new float[8];
			int i0, i1;
			if (t[0] < t[2]) { i0 = 0; i1 = 1; } else { i0 = 1; i1 = 0; }
			for (int i = 2; i < 4; i++) {
				if (t[i*2+0] < t[i0*2+0]) {
					i1 = i0;
					i0 = i;
				} else if (t[i*2+0] < t[i1*2+0]) {
					i1 = i;
				}
			}
			if (t[i1*2+1] < t[i0*2+1]) {
				int tmp = i0;
				i0 = i1;
				i1 = tmp;
			}
			int d = i1 == ((i0 + 1) & 3) ? -2 : 2;
			int j = i0 * 2;
			for (int i = 0; i < 8; i++) {
				r[i++] = t[j];
				r[i] = t[j + 1];
				j = (j + d) & 6;
			}
			return r;
		}

		public boolean setStamp(Bitmap sbmp) {
			// Removing animates only when a stamp was present.
			if (sbmp == null) {
				if (stampBmp != null) {
					stampBmp.recycle();
					stampBmp = null;
					popAnimation(6.0f, 800);
				}
			} else {
				float[] tf = contour.getOutline();
				// Needs a four-point outline; otherwise the contour gets no stamp and false is
				// returned.
				if (tf.length != 8)
					return false;

				tf = normalizeRect(tf);

				// The floored minimum corner becomes the bitmap offset, and the corners are made
				// relative to it.
				stampPos = new float[] { tf[0], tf[1] };
				for (int i = 2; i < 8; ) {
					stampPos[0] = min(stampPos[0], tf[i++]);
					stampPos[1] = min(stampPos[1], tf[i++]);
				}
				stampPos[0] = FloatMath.floor(stampPos[0]);
				stampPos[1] = FloatMath.floor(stampPos[1]);
				for (int i = 0; i < 8; ) {
					tf[i++] -= stampPos[0];
					tf[i++] -= stampPos[1];
				}

				// The source box is the stamp enlarged by 10% and padded to 2:1, centred on it. A
				// 100x100 stamp gives 110x110, widened to 220x110, so the box runs from (-60,-5)
				// to (160,105) and the stamp fills the middle of the outline.
				float w = sbmp.getWidth() * 1.1f;
				float h = sbmp.getHeight() * 1.1f;
				if (w < h * 2) {
					w = h * 2;
				} else {
					h = w / 2;
				}

				float[] t0 = new float[8];
				t0[0] = t0[6] = (sbmp.getWidth() - w) / 2;
				t0[1] = t0[3] = (sbmp.getHeight() - h) / 2;
				t0[2] = t0[4] = t0[0] + w;
				t0[5] = t0[7] = t0[1] + h;
				stampBmp = NumberMask.perspectiveTransform(t0, tf, sbmp);
				
				popAnimation(6.0f, 800);
			}
			return true;
		}
	}

	/**
	 * Holds the confirmed stamp warped into image space; drawn over the image outside stamp mode
	 * and in exports, and tapping it reopens stamp mode.
	 */
	public class StampSprite implements EditorView.Sprite {
		Bitmap bmp;
		int x, y;
		int alpha;
		boolean show = false;
		StampSetting setting = new StampSetting();

		StampSprite() {
		}

		public void show() {
			if (bmp != null)
				show = true;
		}
		
		public void hide() {
			show = false;
		}

		public StampSetting getStampSetting() {
			return setting;
		}

		public void resetStamp() {
			setting.reset();
			setting.stamp = null;
		}

		/**
		 * t arrives from applyStamp as viewport fractions in the quad's vertex order (top-left,
		 * bottom-left, top-right, bottom-right), matching t0. Scaled to image pixels, its floored
		 * minimum becomes x,y; e.g. corners from 0.2 to 0.4 on a 1000 px wide image give x 200.
		 */
		public void setStamp(Bitmap sbmp, float[] t, StampSetting s) {
			setting.set(s);
			
			float w = bm.getWidth();
			float h = bm.getHeight();
			float dw = sbmp.getWidth();
			float dh = sbmp.getHeight();
			float[] t0 = new float[] { 0, 0, 0, dh, dw, 0, dw, dh };

			float x, y;
			t[0] = x = t[0] * w;
			t[1] = y = t[1] * h;
			for (int i = 2; i < 8; ) {
				x = min(x, t[i++] *= w);
				y = min(y, t[i++] *= h);
			}
			x = FloatMath.floor(x);
			y = FloatMath.floor(y);
			for (int i = 0; i < 8; ) {
				t[i++] -= x;
				t[i++] -= y;
			}
			this.x = (int)x;
			this.y = (int)y;
			bmp = NumberMask.perspectiveTransform(t0, t, sbmp);
			// Rounds to 0..255, so alpha 0.5 gives 128.
			this.alpha = (int)(setting.alpha * 255 + 0.5f);
		}

		@Override
		public void drawBack(Canvas canvas, Matrix matrix, boolean output) {
		}

		@Override
		public boolean drawFront(Canvas canvas, Matrix matrix, boolean output) {
			// Clipped to the image bounds in view space so warped corners never draw outside the
			// photo.
			if (show && (viewmode != STATE_STAMP || output)) {
				Matrix m = new Matrix(matrix);
				m.preTranslate(x, y);
				Paint paint = new Paint();
				paint.setAlpha(alpha);
				canvas.save();
				RectF clip = new RectF(0, 0, bm.getWidth(), bm.getHeight());
				matrix.mapRect(clip);
				canvas.clipRect(clip);
				canvas.drawBitmap(bmp, m, paint);
				canvas.restore();
			}
			return false;
		}

		@Override
		public boolean hitTest(float[] point) {
			if (show && bmp != null) {
				return 
						x < point[0] &&
						x + bmp.getWidth() > point[0] &&
						y < point[1] &&
						y + bmp.getHeight() > point[1];
			}
			return false;
		}

		@Override
		public int touch(float[] point, int action) {
			if (action == MotionEvent.ACTION_UP && hitTest(point))
				enterState(STATE_STAMP);
			return 0;
		}
	}

	/**
	 * Touch tracking is kept on the activity, since only the selected contour drags at a time.
	 */
	float[] lastpoint;
	int touchpoint;
	int touchstate;
	PointF touchoffset = new PointF();

	/**
	 * Stamp placement: x,y put the quad centre at that fraction of the viewport, y up. size is the
	 * fraction of viewport width the quad's longer side spans when untilted. thumba is the tilt
	 * axis angle in radians, thumbr the tilt in quarter turns, rotate the roll in radians, pers
	 * the camera distance.
	 */
	public class StampSetting implements Cloneable {
		Effect stamp;
		float size;
		float x;
		float y;
		float alpha;
		float thumba;
		float thumbr;
		float rotate;
		float pers;

		public StampSetting() {
			reset();
		}

		@Override
		public StampSetting clone() {
			try {
				return (StampSetting)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		public void set(StampSetting v) {
			stamp = v.stamp;
			size = v.size;
			x = v.x;
			y = v.y;
			alpha = v.alpha;
			thumba = v.thumba;
			thumbr = v.thumbr;
			rotate = v.rotate;
		}

		public void setPersJog(PersJog persJog) {
			// Pushes tilt and roll into the jog, which onDrawFrame later reads back.
			persJog.set(thumba, thumbr, rotate);
		}
		
		public void reset() {
			// Defaults: a quarter of the width, centred, opaque, flat, camera distance 10.
			size = 0.25f;
			x = 0.5f;
			y = 0.5f;
			alpha = 1.0f;
			thumba = 0;
			thumbr = 0;
			rotate = 0;
			pers = 10.0f;
		}
		
		public void setPersByPosition(int progress) {
			// Progress p gives 10^(p / 75 + 0.18): 0 gives about 1.51 and 75 about 15.1.
			pers = (float)Math.pow(10, ((double) progress / 75) + 0.18);
			Log.i("StampSetting", "pers: " + progress + "," + pers + "," + getPersBarPosition());
		}

		public int getPersBarPosition() {
			// Inverse of setPersByPosition, rounded; the default pers 10 gives round(61.5) = 62.
			return (int) Math.round((Math.log10(pers) - 0.18) * 75);
		}
	}
	
	/**
	 * Draws the live stamp preview on the GL thread from stampWork; the UI thread hands over
	 * buffers and textures through queueEvent.
	 */
	class StampRenderer implements GLSurfaceView.Renderer {
		private FloatBuffer vertexBuffer;
		private FloatBuffer lineBuffer;
		private Rect viewport;
		private int textureId = -1;
		/**
		 * While true, frames are only cleared; set when the stamp sits on contours instead of
		 * floating.
		 */
		Boolean hidden = false;

		Effect stamp;
		/**
		 * stampBmp is the full-size image used for contour warps and baking; bmp is a 256x256 copy
		 * uploaded as the texture.
		 */
		Bitmap stampBmp;
		Bitmap bmp;
		
		/**
		 * Saved from the surface callbacks so queued events can issue GL calls.
		 */
		GL10 gl;

		public StampRenderer() {
		}

		/**
		 * Reads the image file of the current stamp; any exception yields null.
		 */
		public Bitmap loadStamp() {
			Bitmap bmp = null;
		    try{
		    	String path = ((AutomocamApp)getApplication()).getDataManager().getStampImagePath(stamp);
		    	File srcFile = new File(path);
		    	FileInputStream fis = new FileInputStream(srcFile);
		    	bmp = BitmapFactory.decodeStream(fis);
		    	fis.close();
		    }catch(Exception e){
		    	
		    }
			return bmp;
		}

		public void setTexture(final Effect stamp) {
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
			
			stampBmp = null;
			this.stamp = stamp;
			if (stamp != null) {
				stampBmp = loadStamp();
			}
			
			// With no image, the vertex buffer is cleared on the GL thread, so onDrawFrame draws
			// nothing and stamp_ok treats the stamp as absent.
			if (stampBmp == null) {
				overlayView.queueEvent(new Runnable() {
					@Override
					public void run() {
						vertexBuffer = null;
						overlayView.requestRender();
					}
				});
			} else {
				float w = stampBmp.getWidth();
				float h = stampBmp.getHeight();
				// The longer side becomes 1: 300x150 gives a quad from (-1,-0.5) to (1,0.5).
				if (w > h) {
					h /= w;
					w = 1.0f;
				} else {
					w /= h;
					h = 1.0f;
				}
				// The texture is always 256x256; the quad's proportions restore the aspect ratio.
				bmp = Bitmap.createScaledBitmap(stampBmp, 256, 256, false);
				final FloatBuffer vBuffer = makeVertexBuffer(-w, -h, w * 2, h * 2);
				final FloatBuffer lBuffer = makeLineBuffer(-w, -h, w * 2, h * 2);
				overlayView.queueEvent(new Runnable() {
					public void run() {
						vertexBuffer = vBuffer;
						lineBuffer = lBuffer;
						makeTexture(gl, bmp);
						Log.i("StampRenderer", "setTexture " + textureId + " " + StampRenderer.this.stamp.getId());
						overlayView.requestRender();
					}
				});
			}
		}
		
		/**
		 * Rebuilds onDrawFrame's matrices on the GL thread, projects the quad's four corners with
		 * gluProject, and turns the window coordinates into viewport fractions with y flipped. The
		 * callback then runs on the UI thread.
		 */
		public void applyStamp(final Runnable next, final float[] coords) {
			overlayView.queueEvent(new Runnable() {
				public void run() {
					gl.glMatrixMode(GL10.GL_PROJECTION);
					gl.glLoadIdentity();
					float w = 0.25f / stampWork.size;
					float h = w * aspect;
					float x = stampWork.x * w;
					float y = stampWork.y * h;
					gl.glFrustumf(-x, w-x, -y, h-y, stampWork.pers / 8.0f, stampWork.pers + 10.0f);

					gl.glMatrixMode(GL10.GL_MODELVIEW);
					gl.glLoadIdentity();
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

					gl.glTranslatef(0.0f, 0.0f, -stampWork.pers);
					gl.glPushMatrix();
					float thumba = stampWork.thumba;
					gl.glRotatef(stampWork.thumbr * 90, FloatMath.sin(thumba), FloatMath.cos(thumba), 0.0f);
					gl.glRotatef(stampWork.rotate * 180 / (float)Math.PI, 0.0f, 0.0f, -1f);

					int[] viewport = new int[4];
				    float[] model = new float[16];
				    float[] proj = new float[16];
			    	gl.glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
				    ((GL11)gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, model, 0 );
				    ((GL11)gl).glGetFloatv(GL11.GL_PROJECTION_MATRIX, proj, 0 );
				    
				    float[] coord = new float[3];
				    for (int i = 0, j = 0; i < 12; i += 3) {
				    	GLU.gluProject(
					    	vertexBuffer.get(i), vertexBuffer.get(i + 1), vertexBuffer.get(i + 2), 
					    	model, 0, proj, 0, viewport, 0, 
					    	coord, 0);
				    	coords[j++] = (coord[0] - StampRenderer.this.viewport.left) / screenW;
				    	coords[j++] = (StampRenderer.this.viewport.bottom - coord[1]) / screenH;
				    }
				    gl.glPopMatrix();
				    
				    
					handler.post(next);
				}
			});
		}
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			this.gl = gl;

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			// A new surface has no textures, so a stamp bitmap chosen earlier is uploaded again.
			if (bmp != null)
				makeTexture(gl, bmp);
			
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Clearing to transparent lets the editor show wherever the stamp is not drawn.
			gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			
			if (vertexBuffer == null || hidden)
				return;

			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Near-plane width 0.25/size with near at pers/8 and the quad at pers gives a width of
			// 2/size at the quad, so its 2-unit side spans size of the view. The origin sits at
			// fraction x across, so the quad centres there.
			float w = 0.25f / stampWork.size;
			float h = w * aspect;
			float x = stampWork.x * w;
			float y = stampWork.y * h;
			gl.glFrustumf(-x, w-x, -y, h-y, stampWork.pers / 8.0f, stampWork.pers + 10.0f);

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

			gl.glTranslatef(0.0f, 0.0f, -stampWork.pers);
			gl.glPushMatrix();
			
			// Reads the jog's angles under the same lock the reset button uses.
			synchronized(stampWork) {
				stampWork.thumba = persJog.getRotA();
				stampWork.thumbr = persJog.getRotR();
				stampWork.rotate = persJog.getRoll();
			}
			
			float thumba = stampWork.thumba;
			// Tilts by thumbr * 90 degrees about an in-plane axis at angle thumba, then rolls
			// rotate radians about -z.
			gl.glRotatef(stampWork.thumbr * 90, FloatMath.sin(thumba), FloatMath.cos(thumba), 0.0f);
			gl.glRotatef(stampWork.rotate * 180 / (float)Math.PI, 0.0f, 0.0f, -1f);

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lineBuffer);
			gl.glLineWidth(1);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			// Eight vertices make the four outline edges.
			gl.glDrawArrays(GL10.GL_LINES, 0, 8);

			if (textureId >= 0) {
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnable(GL10.GL_BLEND);
				// With texture colour multiplied by (a,a,a,a), ONE and ONE_MINUS_SRC_ALPHA fade
				// the whole stamp evenly by the alpha setting.
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(stampWork.alpha, stampWork.alpha, stampWork.alpha, stampWork.alpha);
				gl.glActiveTexture(GL10.GL_TEXTURE0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuffer);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				gl.glDisable(GL10.GL_BLEND);
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}

			gl.glPopMatrix();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			this.gl = gl;
			
			Log.i("StampRenderer", "onSurfaceChanged " + width + "x" + height);
			
	        // The viewport covers only the image area inside the surface. GL counts y from the
	        // bottom, so with height 1000, top 100 and screenH 600, y is 300.
	        RectF rect = editor.getViewRect(width, height);
	    	viewport = new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
			
			screenW = viewport.width();
	        screenH = viewport.height();
	        gl.glViewport(viewport.left, height - screenH - viewport.top, screenW, screenH);
			
			aspect = (float)screenH / screenW;
		}

		/**
		 * Replaces any earlier texture and samples with nearest filtering.
		 */
		private void makeTexture(GL10 gl, Bitmap bmp) {
			int[] textureIds = new int[] { textureId };
			if (textureId >= 0)
				gl.glDeleteTextures(1, textureIds, 0);		
			textureIds[0] = -1;

			gl.glGenTextures(1, textureIds, 0);
			textureId = textureIds[0];

			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		}

		/**
		 * Texture corners in the same order as the quad's vertices.
		 */
		private FloatBuffer uvBuffer = makeUVBuffer();

		private FloatBuffer makeUVBuffer() {
			return makeFloatBuffer(new float[] {
					0, 0, 
					0, 1,
					1, 0,
					1, 1});
		}

		private FloatBuffer makeVertexBuffer(float x, float y, float w, float h) {
			// With (-1,-0.5,2,1), r is 1 and b is -0.5, giving corners top-left, bottom-left,
			// top-right, bottom-right for a triangle strip.
			float r = x + w, b = -(y + h);
			float[] vertexs = new float[] { 
					x, -y, 0.0f, 
					x, b, 0.0f, 
					r, -y, 0.0f,
					r, b, 0.0f };
			return makeFloatBuffer(vertexs);
		}

		private FloatBuffer makeLineBuffer(float x, float y, float w, float h) {
			float r = x + w, b = -(y + h);
			float[] vertexs = new float[] { 
					x, -y, 0.0f, 
					x, b, 0.0f, 
					x, b, 0.0f, 
					r, b, 0.0f,
					r, b, 0.0f, 
					r, -y, 0.0f,
					r, -y, 0.0f,
					x, -y, 0.0f
			};
			return makeFloatBuffer(vertexs);
		}

		private FloatBuffer makeFloatBuffer(float[] array) {
			// GL pointer calls need direct native-order buffers; 4 bytes per float, and the
			// position is reset to 0 for reading.
			FloatBuffer fb = ByteBuffer.allocateDirect(array.length * 4).order(
					ByteOrder.nativeOrder()).asFloatBuffer();
			fb.put(array).position(0);
			return fb;
		}
	}


	@Override
	public void onEditorTapped(final float[] point) {
		// In add mode one tap adds one contour: add mode is switched off, and a 200 px square
		// centred on the tap, e.g. (400,200)-(600,400) for (500,300), is outlined off the UI
		// thread and then selected.
		if (addMask > 0) {
			updateAddButton(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final NumberMask.Contour contour = eracer.newContour(new Rect((int)point[0] - 100, (int)point[1] - 100, (int)point[0] + 100, (int)point[1] + 100));
					contour.findOutline();
					final ContourSprite s = new ContourSprite(contour);
					handler.post(new Runnable() {
						@Override
						public void run() {
							editor.addSprite(s);
							setCurrSprite(s);
							editor.redraw();
							dirty = true;
						}
					});
				}
			}).start();
		} else {
			setCurrSprite(null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("MyCameraApp", "onConfigurationChanged");
	}



	/**
	 * Runs detection on a background thread behind the progress screen, updating the bar every 500
	 * ms. If not aborted, all contour sprites are replaced by the results. The enter and exit of
	 * detect state are both posted to the same handler, so they run in order.
	 */
	public void detect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				aborted = false;

				handler.post(new Runnable() {
					@Override
					public void run() {
						progressbar.setProgress(0);
						progressscreen.setVisibility(View.VISIBLE);
						enterState(STATE_DETECT);
					}
				});

				Timer progressTimer = new Timer(true);
				progressTimer.schedule(new TimerTask() {
					public void run() {
						progressbar.setProgress((int)(eracer.progress() * 256));
					}
				}, 500, 500);

				// The accuracy setting picks which of two values is passed to detect.
				final List<NumberMask.Contour> contours = eracer.detect((sharedPref.getBoolean("accuracy", true) ? 1.1f : 1.2f));

				Log.i("MyCameraApp", "contours " + contours.size());

				frameAlert = false;
				
				if (!aborted) {
					// Removes from the end so removals do not shift indices not yet visited.
					int i = editor.getSprites().size();
					while (--i >= 0) {
						EditorView.Sprite s = editor.getSprites().get(i);
						if (s instanceof ContourSprite)
							editor.removeSprite(s);
					}
					
					// The alert stays true only if no new contour reports a detected frame.
					frameAlert = true;
					for (NumberMask.Contour contour : contours) {
						Log.i("MyCameraApp", contour.rect.toString());
						editor.addSprite(new ContourSprite(contour));

						if (frameAlert && contour.frameDetected()) {
							frameAlert = false;
						}
					}

					if (contours.size() > 0) {
						dirty = true;
					}
				}
				editor.redraw();

				progressTimer.cancel();

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!aborted) {
							setButtonEnabled(R.id.detectmanual, false);
							// Tap-to-add turns on only when nothing was found, and the guide then
							// explains for 5 seconds.
							updateAddButton(contours.size() == 0);
							if (contours.size() == 0 && sharedPref.getBoolean("guide", true))
								guideMessage(R.string.alert_detect, 5000);
						}
						progressscreen.setVisibility(View.GONE);
						exitState(STATE_DETECT);
					}
				});
			}
		}).start();
	}


	
	/**
	 * Rebuilds the stamp strip from effects with Favorite above 0, highest first, and records the
	 * data update state for onResume. A click sets stampWork's stamp and texture, then warps the
	 * new image onto each contour already carrying a stamp.
	 */
	void updateStamps() {
		LinearLayout stamps = (LinearLayout) findViewById(R.id.stamps);
		
		stamps.removeAllViews();
		
		DaoSession daoSession = ((AutomocamApp)getApplication()).getDaoSession();
		EffectDao stampDao = daoSession.getEffectDao();
		
		stampstate = ((AutomocamApp)getApplication()).getDataManager().getUpdateState();
		
		List<Effect> stampList = stampDao.queryBuilder().where(EffectDao.Properties.Favorite.gt(0)).orderDesc(EffectDao.Properties.Favorite).list();
		OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	stampRenderer.setTexture(stampWork.stamp = (Effect)v.getTag());
		    	Log.i("onClick","id: " + stampWork.stamp.getId());
			    for (EditorView.Sprite s : editor.getSprites()) {
					if (s instanceof ContourSprite) {
						ContourSprite c = (ContourSprite)s;
						if (c.stampBmp != null) {
							c.setStamp(stampRenderer.stampBmp);
						}
					}
				}
			}
		};

		for (Effect stamp : stampList) {
		    ByteArrayInputStream inputStream = new ByteArrayInputStream(stamp.getThumbnail());
		    // Thumbnails that fail to decode return null and get no button.
		    Bitmap bitmap = createRoundBitmap(BitmapFactory.decodeStream(inputStream), 90, 90 , 6);
		    if (bitmap != null) {
		    	ImageButton b = new ImageButton(this);
		    	b.setId((int)(long)stamp.getId());
		    	b.setTag(stamp);
		    	b.setBackgroundColor(Color.TRANSPARENT);
		    	int p = (int)(2 * density);
		    	b.setPadding(p, p, p, p);
		    	b.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    	b.setImageBitmap(bitmap);
		    	b.setOnClickListener(onClickListener);
				int w = (int)(52 * density);
				LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(w, w);
				lparam.setMargins((int)(6 * density), 0, 0, 0);
				stamps.addView(b, lparam);
		    }
		}
	}

	/**
	 * Draws a rounded rectangle, then the source scaled to width by height with SRC_IN, so only
	 * pixels inside the rounded shape are kept.
	 */
	private Bitmap createRoundBitmap(Bitmap bitmap, int width, int height, float roundPx) {
		if (bitmap == null)
			return null;
		Bitmap clipArea = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(clipArea);
		canvas.drawARGB(0, 0, 0, 0);
		RectF roundRect = new RectF(0, 0, width, height);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(roundRect, roundPx, roundPx, paint);
		Bitmap roundBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(roundBmp);
		paint = new Paint();
		canvas.drawBitmap(clipArea, 0, 0, paint);
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap,
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Rect(0, 0, width, height), paint);
		clipArea.recycle();
		return roundBmp;
	}
	
	int stampstate;
	
	SeekBar alphaSlider;

	private GestureDetector gestureDetector;

	private ScaleGestureDetector scaleGestureDetector;

	void updateAddButton(boolean on) {
		// Sets addMask to 1 or 0, replacing -1, and updates both add button icons.
		addMask = on ? 1 : 0;
		btnMaskAdd.setImageResource(on ? R.drawable.img_camera_manual_03_on : R.drawable.img_camera_manual_03);
		btnMainAdd.setImageResource(on ? R.drawable.img_camera_07_on : R.drawable.img_camera_07);
	}

	View guideMsg = null;

	/**
	 * The overlay is inflated once and reused. A positive timer hides it after that many ms, and a
	 * touch-up hides it at once and cancels the pending timer.
	 */
	void guideMessage(int resid, int timer) {
		if (guideMsg == null) {
			guideMsg = getLayoutInflater().inflate(R.layout.guidemessage, null);
			addContentView(guideMsg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		((TextView)guideMsg.findViewById(R.id.message)).setText(resid);
		guideMsg.setVisibility(View.VISIBLE);

		final Runnable msgTimer =  timer > 0 ? new Runnable() {
			@Override
			public void run() {
				guideMsg.setVisibility(View.GONE);
				guideMsg.setOnTouchListener(null);
			}
		} : null;

		if (msgTimer != null)
			handler.postDelayed(msgTimer, timer);

		guideMsg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					guideMsg.setVisibility(View.GONE);
					if (msgTimer != null)
						handler.removeCallbacks(msgTimer);
				}
				return true;
			}
		});
	}

	static final int EXIT_FINISH = 0;
	static final int EXIT_CAMERA = 1;
	static final int EXIT_LIBRARY = 2;
	
	/**
	 * Camera and library start new activities without finishing this one; only EXIT_FINISH closes
	 * it.
	 */
	void exitAction(int action) {
		switch (action) {
		case EXIT_FINISH:
			finish();
			break;
		case EXIT_CAMERA:
			startActivity(new Intent(this, CameraActivity.class));
			break;
		case EXIT_LIBRARY:
			startActivity(new Intent(this, LibraryActivity.class));
			break;
		}
	}
	
	View saveAlert = null;
	
	/**
	 * Without unsaved edits the action runs at once. Otherwise a modal prompt offers save, which
	 * runs the action only after a successful save; discard, which runs it directly; or cancel,
	 * which only hides the prompt.
	 */
	void saveOnExit(final int action) {
		if (!dirty) {
			exitAction(action);
			return;
		}
		
		if (saveAlert == null) {
			saveAlert = getLayoutInflater().inflate(R.layout.saveonexit, null);
			addContentView(saveAlert, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.save: {
					saveToCameraRoll(new Runnable() {
						@Override
						public void run() {
							exitAction(action);
						}
					});
					break;
				}
				case R.id.discard: {
					exitAction(action);
					break;
				}
				}
				saveAlert.setVisibility(View.GONE);
			}
		};
		
		saveAlert.findViewById(R.id.save).setOnClickListener(l);
		saveAlert.findViewById(R.id.discard).setOnClickListener(l);
		saveAlert.findViewById(R.id.cancel).setOnClickListener(l);
		saveAlert.setVisibility(View.VISIBLE);
		saveAlert.setOnTouchListener(modalTouchListener);
	}
}
