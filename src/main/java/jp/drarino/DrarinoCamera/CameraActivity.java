/*
 * A full-screen still-camera screen built on the legacy android.hardware.Camera API. When the
 * preview surface is created, the activity opens a camera, selects its largest picture size and
 * resizes the preview view to cover its parent at that aspect; surfaceChanged then starts preview
 * with a preview size chosen by scoring. Taps focus and meter on the touched spot. Pinch, the
 * repeat buttons and the seek bar all change zoom through setZoom, which keeps zoom within
 * 0..maxzoom. The shutter autofocuses and takes a JPEG, then a worker thread saves it, writes its
 * EXIF orientation from the latest accelerometer reading and the display rotation, and opens
 * EditorActivity.
 */
package jp.drarino.DrarinoCamera;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements SensorEventListener only to keep the latest accelerometer x and y for photo
 * orientation.
 */
public class CameraActivity extends Activity implements SensorEventListener {

	final static String TAG = "CameraView";
	/**
	 * Indexed by quarter turns 0..3, so index n gives the EXIF value for n*90 degrees.
	 */
	final static int EXIFORIENTATIONS[] = 
	    {
	        ExifInterface.ORIENTATION_NORMAL,
	        ExifInterface.ORIENTATION_ROTATE_90,
	        ExifInterface.ORIENTATION_ROTATE_180,
	        ExifInterface.ORIENTATION_ROTATE_270
	    };
	
	/**
	 * Sized in restartCamera to the picture aspect so that it covers its parent, which can make it
	 * larger than the parent and centered in it.
	 */
	SurfaceView preview;
	/**
	 * Moved to each tap position; the tap-to-focus math also reads its size.
	 */
	View focusframe;
	
	SensorManager sensorManager;
	
	/**
	 * Created with the activity; used to post UI work from the save thread and to drive the repeat
	 * buttons.
	 */
	Handler handler = new Handler();
	
	ScaleGestureDetector scaleGestureDetector;
	GestureDetector gestureDetector;
	
	// カメラ
	private Camera camera = null;
	// 現在使用しているカメラ
	int currcamera = 0;
	// ズーム関係
	View zoomframe;
	/**
	 * Its progress is inverted relative to zoom: 100 means zoom 0 and 0 means maxzoom.
	 */
	VerticalSeekBar zoombar;
    /**
     * Stays 0 when zoom is unsupported, so setZoom then clamps every request to 0 and returns
     * before dividing by it.
     */
    int maxzoom = 0;
    int zoom = 0;

	// サーフィス状態変更イベントリスナー
    private SurfaceHolder.Callback surfaceListener = new SurfaceHolder.Callback() {
		// Opens the current camera each time the surface is created, so returning to the activity
		// reopens it.
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			restartCamera(currcamera);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The field is cleared so that restartCamera does not stop or release this camera a
			// second time.
			camera.release();
			camera = null;
		}

		// Fires after creation and again after restartCamera changes the view's layout params, so
		// preview starts with the final size.
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.i("Camera", "surfaceChanged");
			startPreview();
		}
    };
    
    // プレビュー開始
    void startPreview() {
		// Read-modify-write: all changes below are sent in one setParameters call before preview
		// starts.
		Parameters parameters = camera.getParameters();
		
		// The view width caps acceptable preview widths in the score below.
		int previewwidth = preview.getWidth();
        
		// プレビューサイズの調整
        Camera.Size size = parameters.getPictureSize();
        // Aspect of the picture size picked in restartCamera, which the preview should match.
        float aspect = (float)size.width / size.height;
        
		List<Camera.Size> asizeSupport = parameters.getSupportedPreviewSizes();

		// 640x480 remains if no size beats the starting score m.
		int w = 640;
		int h = 480;
		int m = 10000;
		for (Camera.Size sz : asizeSupport) {
			// The score is the aspect difference times 100, rounded. For a 4000x3000 picture
			// (1.333), 1920x1080 scores 44 and 1440x1080 scores 0. Widths under 640 get +200, and
			// widths over the view get +100.
			int n = Math.abs(Math.round(((float)sz.width / sz.height - aspect) * 100));
			if (sz.width < 640) {
				n += 200;
			}
			else if (sz.width > previewwidth) {
				n += 100;
			}

			// Strict comparison keeps the first size among equal scores.
			if (n >= m) continue;

			w = sz.width;
			h = sz.height;
			m = n;
			// A score of 0 cannot be beaten, so the search stops early.
			if (n == 0) break;
		}
		parameters.setPreviewSize(w,h);
  
		// フォーカスモード
		List<String> modes = parameters.getSupportedFocusModes();
		// Continuous-video focus is preferred, then auto; if neither is listed, the device default
		// stays.
		int i = modes.indexOf(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		if (i < 0) i = modes.indexOf(Camera.Parameters.FOCUS_MODE_AUTO);
		if (i >= 0) parameters.setFocusMode(modes.get(i));
		
		// Posted to the handler, so the flash UI is updated after this method has applied the
		// parameters and started preview.
		handler.post(new Runnable() {
			@Override
			public void run() {
		        // Closes the flash menu in case it was open when the camera changed.
		        findViewById(R.id.flashmenu).setVisibility(View.INVISIBLE);
		        
				List<String> flashMode = parameters.getSupportedFlashModes();
				ImageButton btn = (ImageButton)findViewById(R.id.flash);
				// A null list means the camera reports no flash modes, so the button is hidden.
				if (flashMode == null) {
					btn.setVisibility(View.INVISIBLE);
				}
				else {
					// With fewer than two modes there is nothing to choose, so the button is
					// hidden but its icon is still set.
					btn.setVisibility((flashMode.size() < 2) ? View.INVISIBLE : View.VISIBLE);
					// Any current mode other than auto or on shows the off icon.
					String mode = parameters.getFlashMode();
					if (mode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
						btn.setImageResource(R.drawable.img_camera_l01);
					}
					else if (mode.equals(Camera.Parameters.FLASH_MODE_ON)) {
				        btn.setImageResource(R.drawable.img_camera_l02);
					}
					else {
				        btn.setImageResource(R.drawable.img_camera_l03);
					}
					// All three choices are hidden first, then only the modes this camera lists
					// are shown again.
					findViewById(R.id.flash_auto).setVisibility(View.GONE);
					findViewById(R.id.flash_on).setVisibility(View.GONE);
					findViewById(R.id.flash_off).setVisibility(View.GONE);
					for (String str : flashMode) {
						if (str.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
							findViewById(R.id.flash_auto).setVisibility(View.VISIBLE);
						}
						else if (str.equals(Camera.Parameters.FLASH_MODE_ON)) {
							findViewById(R.id.flash_on).setVisibility(View.VISIBLE);
						}
						else if (str.equals(Camera.Parameters.FLASH_MODE_OFF)) {
							findViewById(R.id.flash_off).setVisibility(View.VISIBLE);
						}
					}
				}			
			}
		});
		
		// Applied before startPreview so the preview size and focus mode take effect.
		camera.setParameters(parameters);

		camera.startPreview();
    }
    
    // カメラ再開
    void restartCamera(int camid) {
		Log.i(TAG, "restartCamera");

		// カメラを初期化
		if(camera != null) {
		    // The old camera is stopped and released before another is opened.
		    camera.stopPreview();
		    camera.release();
		}

		// Recorded before opening, because the save thread reads currcamera to get CameraInfo.
		currcamera = camid;
	    camera = Camera.open(currcamera);
	    
	    Camera.Size size = null;
	    // 4:3 is used for view sizing when no supported picture size is listed.
	    float aspect = 4.f/3;
	    
	    Parameters parameters = camera.getParameters();
	    
	    // 保存サイズの調整
		List<Camera.Size> asizeSupport = parameters.getSupportedPictureSizes();
	    if (asizeSupport.size() > 0) {
			// Picks the size with the most pixels, computed as a long; among equal counts the
			// first listed wins.
			long pix = 0;
			for (Camera.Size sz : asizeSupport) {
				Log.i(TAG, "SupportedPictureSizes " + sz.width +"x"+ sz.height +" "+ (float)sz.width / sz.height);
		
				long p = ((long)sz.width * sz.height);
				if (p > pix) {
					pix = p;
					size = sz;
				}
			}
			if (size != null) {
				parameters.setPictureSize(size.width,size.height);
			    aspect = (float)size.width / size.height;
				Log.i(TAG, "setPictureSize " + size.width +"x"+ size.height +" "+ aspect);
			}
	    }

	    // Zoom restarts at 0 on every open; maxzoom is set only if zoom is supported.
	    zoom = maxzoom = 0;
	    if (parameters.isZoomSupported()) {
			maxzoom = parameters.getMaxZoom();
			parameters.setZoom(zoom);
	    }
	    // Hides the zoom UI and puts the bar at 100, which maps to zoom 0.
	    zoomframe.setVisibility(View.GONE);
	    zoombar.setProgressAndThumb(100);
		camera.setParameters(parameters);
	
		// ディスプレイ表示
		try {
		    // A failure here is only printed and setup continues.
		    camera.setPreviewDisplay(preview.getHolder());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// プレビューのアスペクト比を調整
		View parent = (View)preview.getParent();
	    // Aspects are compared to two decimals. If they match, preview starts now; otherwise the
	    // view is resized, and the resulting surfaceChanged starts preview.
	    if (Math.round(((float)preview.getWidth() / preview.getHeight() * 100)) == Math.round(aspect * 100)) {
	    	startPreview();
	    }
	    else {
			// Fits the parent's width first, then grows to its height if needed, so the view
			// always covers the parent. For a 1200x1080 parent at 4:3: h=900<1080, so h=1080 and
			// w=1440.
			int w, h;
			
			w = parent.getWidth();
			h = Math.round((float)w / aspect);
			if (h < parent.getHeight()) {
				h = parent.getHeight();
				w = Math.round((float)h * aspect);
			}

			preview.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
	    }
    }
	
    // ズームレベル変更
    void setZoom(int z, boolean update) {
    	// Out-of-range requests are clamped; when the result equals the current zoom, nothing is
    	// sent to the camera.
    	int clamped = Math.max(0, Math.min(maxzoom, z));
    	if (clamped != zoom) {
    		zoom = clamped;
			// Only button and pinch callers pass true. Seek bar callers pass false, so the bar is
			// not moved while it is being dragged. Example: zoom 15 of 30 gives progress 50.
			if (update) {
		    	zoomframe.setVisibility(View.VISIBLE);
				zoombar.setProgressAndThumb(100 - (zoom * 100 / maxzoom));
			}
			Parameters parameters = camera.getParameters();
			parameters.setZoom(zoom);
			camera.setParameters(parameters);
    	}
    }

	/**
	 * Wires every control. The camera itself is opened later, from surfaceCreated.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		// With no camera the activity finishes and none of the setup below runs.
		if (Camera.getNumberOfCameras() <= 0) {
	        finish();
		}
		else {   
	        View content = findViewById(R.id.layout);
	        // Immersive mode hides the navigation bar; onRestart applies the same flags again.
	        content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	        
			sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	
	        preview = (SurfaceView)findViewById(R.id.preview);
	        focusframe = findViewById(R.id.focusframe);
	
			// サーフィス状態変更
			SurfaceHolder holder = preview.getHolder();
			holder.addCallback(surfaceListener);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			// タッチイベント
	        preview.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View view, MotionEvent event) {
	            	// Both detectors see every event. Returning true keeps the stream of moves and
	            	// ups coming to this listener.
	            	scaleGestureDetector.onTouchEvent(event);
	            	gestureDetector.onTouchEvent(event);
	                return true;
	            }
	        });
	        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

	        	// タップした位置にフォーカス
	    		public boolean onSingleTapUp(MotionEvent e) {
	    			// フレームの位置を調整
	            	View parent = (View)focusframe.getParent();
	    			// Parent and preview sizes differ when the preview overflows its parent, so
	    			// both are needed.
	    			int width  = parent.getWidth();
	    			int height = parent.getHeight();
	            	int prevw  = preview.getWidth();
	            	int prevh  = preview.getHeight();
	    			
	            	int w = focusframe.getWidth();
	            	int h = focusframe.getHeight();
	            	// The tap is taken into the parent's coordinates, and the frame is clamped so it
	            	// stays fully inside its parent.
	            	int x = Math.max(w / 2, Math.min(width  - w / 2, (int)e.getX(0) + preview.getLeft()));
	            	// Same clamping as for x, on the vertical axis.
	            	int y = Math.max(h / 2, Math.min(height - h / 2, (int)e.getY(0) + preview.getTop()));
	            	// The margins put the frame's top-left so that its center lands on (x,y).
	            	FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(w, h);
	            	param.setMargins(x - w / 2, y - h / 2, 0, 0);
	            	focusframe.setLayoutParams(param);

				    try {
						List<Camera.Area> focusList = new ArrayList<Camera.Area>();
	
						// タッチ位置に合わせてフォーカスエリアを調整
						w = w * 1000 / prevw;
						h = h * 1000 / prevh;
						x = (x - (width  / 2)) * 2000 / prevw;
						y = (y - (height / 2)) * 2000 / prevh;
						// Weight 1000 for the single area.
						Camera.Area focusArea = new Camera.Area(new Rect(x-w, y-h, x+w, y+h), 1000);
	
						focusList.add(focusArea);
	
						Camera.Parameters focusParameters = camera.getParameters();
						focusParameters.setFocusAreas(focusList);
						// The same area drives metering as well as focus.
						focusParameters.setMeteringAreas(focusList);
			
						camera.setParameters(focusParameters);
						// No callback is passed, so the focus result is not used.
						camera.autoFocus(null);
	
				    } catch (Exception ex) {
                		// Exceptions are only logged, so a tap still moves the frame even if the
                		// camera rejects the areas.
                		ex.printStackTrace();
                		Log.i(TAG, "Unable to autofocus");
				    }
	
	    			// Consumes the tap.
	    			return true;
	    		}
			});

	        // ピンチズーム
			scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
	            // Zoom level at the gesture's start; each scale step sets zoom relative to it.
	            int zoom0;
	            
	            @Override
	            public boolean onScale(ScaleGestureDetector det) {
	            	// Natural log of the scale factor times maxzoom. With maxzoom 30, spreading to
	            	// 2x adds 20 steps and pinching to 0.5x removes 20.
	            	setZoom(zoom0 + (int)(Math.log(det.getScaleFactor()) * maxzoom), true);
	                // Super returns false, so the detector keeps measuring from the gesture's
	                // start; this matches adding to zoom0 rather than to the current zoom.
	                return super.onScale(det);
	            }
	 
	            @Override
	            public boolean onScaleBegin(ScaleGestureDetector det) {
	                // Captures the starting level once per gesture.
	                zoom0 = zoom;
	                return super.onScaleBegin(det);
	            }

				@Override
				public void onScaleEnd(ScaleGestureDetector det) {
					super.onScaleEnd(det);
				}
	        });
			
	        // ズーム
	        zoomframe = findViewById(R.id.zoom);
	        // Each repeat moves by maxzoom/30 + 1, so always at least one step; with maxzoom 99
	        // that is 4 steps every 100 ms.
	        findViewById(R.id.zoominc).setOnTouchListener(new RepeatTouchListener() {
				@Override
				protected void repeat() {
					setZoom(zoom + maxzoom / 30 + 1, true);
				}
			});
	        findViewById(R.id.zoomdec).setOnTouchListener(new RepeatTouchListener() {
				@Override
				protected void repeat() {
					setZoom(zoom - maxzoom / 30 - 1, true);
				}
			});
	
	        // ズームバー
	        zoombar = (VerticalSeekBar)findViewById(R.id.zoombar);
	        zoombar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
		
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Inverted mapping: with maxzoom 60, progress 25 gives zoom 75*60/100 = 45.
					setZoom((100 - seekBar.getProgress()) * maxzoom / 100, false);
				}
		
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					setZoom((100 - seekBar.getProgress()) * maxzoom / 100, false);
				}
			});
	        
			// カメラエフェクトメニュー
			Matrix mtrx = new Matrix();

			// カメラエフェクトボタン
			ImageButton btn = (ImageButton)findViewById(R.id.camera_fx);
	        // Used to turn dp-based layout values into pixels.
	        final float density = getResources().getDisplayMetrics().density;
	        final float scale = 0.5641025641025641f;
	        Log.i(TAG, "getResources().getDisplayMetrics().density " + getResources().getDisplayMetrics().density);
	        // Each button image is scaled, then turned -90 degrees about a pivot given in dp times
	        // density.
	        mtrx.preScale(scale, scale);
			// 回転軸　x : 中心, y : 一段の高さの中心
			mtrx.postRotate(-90.f, 22f*density, 22f*density);
			// This same matrix is reused by the next three buttons.
			btn.setImageMatrix(mtrx);
	        // Opens the effect menu: positions it against the main menu, slides it in and shows
	        // the popup layer.
	        btn.setOnClickListener(new OnClickListener() {
	            public void onClick(View v){
	            	View menu = findViewById(R.id.fxmenu);
	            	
	            	LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)menu.getLayoutParams();
	    			View btn = findViewById(R.id.mainmenu);  
	            	// ボタンの高さに合わせてエフェクトメニューの位置を調整
	            	float y = btn.getHeight() / 2 - (int)(148.1f * density);
	            	// The computed y, which may be negative, becomes the menu's bottom margin.
	            	param.setMargins(0, 0, 0, (int)y);
	            	menu.setLayoutParams(param);
	            	// Slides horizontally from 123 dp to 0 over 100 ms.
	            	slideIn(menu, "translationX", (120f + 3f) * density, 100);
	            	// The popup layer is hidden again by a touch-up on it or by the gallery
	            	// button.
	            	findViewById(R.id.popupmenu).setVisibility(View.VISIBLE);
	            }
	        });

	        // 画像選択ボタン
			btn = (ImageButton)findViewById(R.id.camera_lib);
			btn.setImageMatrix(mtrx);
	        btn.setOnClickListener(new OnClickListener() {
	            public void onClick(View v){
	            	// This screen closes and the library screen opens.
	            	finish();
					startActivity(new Intent(CameraActivity.this, LibraryActivity.class));
	            }
	        });

	        // エフェクト追加ボタン
			btn = (ImageButton)findViewById(R.id.camera_add);
			btn.setImageMatrix(mtrx);
			// Only an image matrix and a color filter are set; no click listener.
			btn.setColorFilter(0x80000000);

			// カメラ終了ボタン
			btn = (ImageButton)findViewById(R.id.camera_cancel);
			// Shares the matrix of the buttons above.
			btn.setImageMatrix(mtrx);
	        btn.setOnClickListener(new OnClickListener() {
	            public void onClick(View v){
	            	finish();
	            }
	        });
	        
	        // シャッターボタン
	        mtrx = new Matrix();
			// Uses its own matrix with a larger pivot.
			btn = (ImageButton)findViewById(R.id.camera_cam);
	        mtrx.preScale(scale, scale);
			// 回転軸　x : 中心, y : 一段の高さの中心
			mtrx.postRotate(-90.f, 36.1f*density, 36.1f*density);
			btn.setImageMatrix(mtrx);
	        // Shutter flow: autofocus, then takePicture, then saving on a worker thread.
	        btn.setOnClickListener(new OnClickListener() {
	            public void onClick(View v){
		    		camera.autoFocus(new AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean b, Camera camera) {
			                
							// Only the JPEG callback is supplied, and the picture is taken
							// whatever the focus result.
							camera.takePicture(null, null, new Camera.PictureCallback() {

								@Override
								public void onPictureTaken(final byte[] data, Camera camera) {
									// Shows the wait overlay, which swallows touches until the
									// finally block hides it.
									findViewById(R.id.wait).setVisibility(View.VISIBLE);
									
									// File and EXIF work runs off the main thread.
									new Thread(new Runnable() {
								            @Override
								            public void run() {
										    	try {
										    		String imgPath;
										    		boolean registpic = false;

									    			// The saveoriginal preference defaults to true when
									    			// unset.
									    			if (PreferenceManager.getDefaultSharedPreferences(CameraActivity.this).getBoolean("saveoriginal", true)) {
										    			File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
										    			File dir = new File(pathExternalPublicDir, "Camera");
										    			// The result is ignored; an existing directory is
										    			// fine.
										    			dir.mkdir();

										    			// The name is stamped to the minute. Clashes get
										    			// suffixes: stamp.jpg, then stamp1.jpg, stamp2.jpg
										    			// and so on.
										    			String fname = DateFormat.format("yyyyMMddkkmm", System.currentTimeMillis()).toString();
										    			String sufix = "";
										    			for (int i=0;; ++i) {
											    			File file = new File(dir, fname + sufix + ".jpg");
											    			// createNewFile succeeds only when the file did not
											    			// exist. The loop exits only through this break, or
											    			// through an exception caught below.
											    			if (file.createNewFile()) {
												    			imgPath = file.getAbsolutePath();
												    			registpic = true;
												    			break;
											    			}
											    			sufix = Integer.toString(i+1);
										    			}
										    		}
										    		else {
										    			// The single working file is overwritten each time,
										    			// and any media-store row for that path is removed;
										    			// registpic stays false.
										    			imgPath = getExternalFilesDir(null).getAbsolutePath() + "/photo.jpg";
										    			deletePicture(imgPath);
										    		}
										    		
						    	                	// 画像を保存する
										    		FileOutputStream fos = new FileOutputStream(imgPath);
										    		// The stream is closed even if writing fails.
										    		try {
										    			fos.write(data);
										    		} finally {
										    			fos.close();
										    		}

										    		// EXIF の向きを補正
										    		ExifInterface exif = new ExifInterface(imgPath);
										    		// The camera's facing is needed to reverse the
										    		// rotation for the front camera.
										    		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
										    		Camera.getCameraInfo(currcamera, cameraInfo);
										    		int ori = 0;
										    		// The dominant gravity axis picks a quarter turn:
										    		// x>=0 gives 3, x<0 gives 1, y>=0 gives 0 and y<0
										    		// gives 2. The display rotation constant (0..3) is
										    		// then added.
										    		if (Math.abs(gravityx) > Math.abs(gravityy)) {
										    			ori = (gravityx >= 0) ? 3 : 1;
										    		}
										    		else {
										    			ori = (gravityy >= 0) ? 0 : 2;
										    		}
										    		ori += ((WindowManager)getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
										    		// フロントカメラの場合は逆回転
										    		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
										    			// Front camera: for example, 1 becomes -1.
										    			ori = -ori;
										    		}
										    		// Masks into 0..3, so negatives wrap: -1 & 3 = 3,
										    		// which selects ROTATE_270.
										    		ori = ori & 3;
										    		Log.i("Debug", "orientation " + ori + " " + gravityx + "," + gravityy);
										    		int rot = EXIFORIENTATIONS[ori];
										    		// Degrees are passed to the editor and to the media
										    		// store.
										    		ori *= 90;
										    		// The EXIF Orientation tag is written as a decimal
										    		// string.
										    		exif.setAttribute("Orientation", "" + rot);
										    		exif.saveAttributes();
	
										    		// エディタ画面呼び出し
										    		Intent intent = new Intent(CameraActivity.this, EditorActivity.class);
										    		// The editor gets the path, the angle in degrees,
										    		// and whether the file is outside the gallery.
										    		intent.putExtra("path", imgPath);
										    		intent.putExtra("orientation", ori);
										    		intent.putExtra("notsaved", !registpic);
										    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										    		startActivity(intent);
										    		
										    		// Only files saved under DCIM are added to the media
										    		// store, after the editor has been started.
										    		if (registpic) registPicture(imgPath, ori);
										    	}
										    	catch (Exception e) {
										    		// Exceptions are only logged; String.valueOf covers
										    		// a null message.
										    		Log.e("Debug", String.valueOf(e.getMessage()));
										    	}
										    	finally {
											    	// This runs on the worker thread, so the overlay is
											    	// hidden through the handler.
											    	handler.post(new Runnable() {
														@Override
														public void run() {
															findViewById(R.id.wait).setVisibility(View.GONE);
														}
											    	});
										    	}
							    			}
									}).start();
								}
						    });
						}
		    		});
		        }
	        });

	        // ギャラリーボタン
	        mtrx = new Matrix();
			// The gallery and the next two buttons share a matrix with their own scale and pivot.
			btn = (ImageButton)findViewById(R.id.fxgallery);
	        final float scale2 = 0.6666667f;
	        mtrx.preScale(scale2, scale2);
			// 回転軸　x : 中心, y : 一段の高さの中心
			mtrx.postRotate(-90.f, 55f*density, 55f*density);
			btn.setImageMatrix(mtrx);
	        btn.setOnClickListener(new OnClickListener() {
	            public void onClick(View v){
	            	// Closes the popup before opening the stamp list.
	            	findViewById(R.id.popupmenu).setVisibility(View.GONE);
	    	        startActivity(new Intent(CameraActivity.this, StampListActivity.class));
	            }
	        });

	        // 未実装ボタン
			btn = (ImageButton)findViewById(R.id.fxstamp);
			// Same matrix and filter as the next button, and no click listener.
			btn.setImageMatrix(mtrx);
			btn.setColorFilter(0x80000000);

			btn = (ImageButton)findViewById(R.id.fxcolor);
			btn.setImageMatrix(mtrx);
			btn.setColorFilter(0x80000000);
	        
	        // メニュー以外の場所をタッチするとメニューを消す
	        findViewById(R.id.popupmenu).setOnTouchListener(new OnTouchListener() {
	    		@Override
	    		public boolean onTouch(View v, MotionEvent event) {
	    			// Hides the popup on finger-up. Returning true keeps touches from reaching the
	    			// controls beneath it.
	    			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
	    				v.setVisibility(View.GONE);
	    			}
	    			return true;
	    		}
	        });
	
	        // 設定ボタン
	        findViewById(R.id.setting).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CameraActivity.this, SettingsActivity.class);
					startActivity(intent);
				}
	        });
	
			// カメラ切り替えボタン
	        if (Camera.getNumberOfCameras() < 2) {
	        	// Switching needs at least two cameras.
	        	findViewById(R.id.flip).setVisibility(View.INVISIBLE);
	        }
	        else {
		        findViewById(R.id.flip).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cycles the camera index modulo the camera count. restartCamera closes
						// the current camera, opens the next one and resizes the view.
						restartCamera((currcamera + 1) % Camera.getNumberOfCameras());
					}
		        });
	        }
	
			// フラッシュボタン
	        findViewById(R.id.flash).setOnClickListener(new OnClickListener() {
	            public void onClick(View v){
	            	// The flash button is hidden while its menu is open; flashmodeListener shows
	            	// it again.
	            	findViewById(R.id.flash).setVisibility(View.INVISIBLE);
	            	findViewById(R.id.flashmenu).setVisibility(View.VISIBLE);
	            }
	        });
	
	        OnClickListener flashmodeListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets the mode and icon for the pressed choice, applies it and closes the
					// menu. Only the three ids registered below reach this listener.
					Parameters parameters = camera.getParameters();
					ImageButton btn = (ImageButton)findViewById(R.id.flash);
					switch (v.getId()) {
					case R.id.flash_auto:
		            	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		            	btn.setImageResource(R.drawable.img_camera_l01);
		            	break;
		            	
					case R.id.flash_on:
		            	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		            	btn.setImageResource(R.drawable.img_camera_l02);
		            	break;
		            	
					case R.id.flash_off:
		            	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		            	btn.setImageResource(R.drawable.img_camera_l03);
		            	break;
		            }
	            	camera.setParameters(parameters);
	            	findViewById(R.id.flashmenu).setVisibility(View.INVISIBLE);
	            	btn.setVisibility(View.VISIBLE);
				}
	        };
	        findViewById(R.id.flash_on).setOnClickListener(flashmodeListener);
	        findViewById(R.id.flash_off).setOnClickListener(flashmodeListener);
	        findViewById(R.id.flash_auto).setOnClickListener(flashmodeListener);
	
	        // 待ち中はタッチをブロック
	        findViewById(R.id.wait).setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View view, MotionEvent e) {
	                return true;
	            }
	        });
		}
    }
       
	/**
	 * Immersive flags are applied again on coming back to the activity.
	 */
	@Override
    public void onRestart() {
    	super.onRestart();
    	
        View content = findViewById(R.id.layout);
        content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        Log.i(TAG,"onRestart");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
		// The accelerometer is listened to only between onResume and onPause.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        Log.i(TAG,"onResume");
    }
         
 	@Override
    public void onPause() {
    	super.onPause();

    	sensorManager.unregisterListener(this);
        Log.i(TAG,"onPause");
    }
	
	/**
	 * Written by sensor callbacks and read by the save thread. They are 0 until the first event,
	 * and that case picks quarter turn 0.
	 */
	float gravityx, gravityy;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Keeps only the x and y axes, which are all the orientation choice uses.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravityx = event.values[0];
			gravityy = event.values[1];
		}
	}
	
	/**
	 * Calls repeat() at once on press, then every 100 ms until release or cancel.
	 */
	abstract class RepeatTouchListener implements OnTouchListener {
		boolean pressing = false;

		Runnable run = new Runnable() {
			@Override
			public void run() {
				// The flag is checked on each run, so releasing stops the chain at the next tick.
				if (pressing) {
					repeat();
	                handler.postDelayed(this, 100);
				}
			}
		};
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
	                pressing = true;
	                // Removing any pending run first prevents two chains from running at double
	                // speed after a quick re-press.
	                handler.removeCallbacks(run);
					handler.post(run);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					pressing = false;
					break;
			}
			// Returns true to keep receiving the move and up events for this press.
			return true;
		}

		protected abstract void repeat();
	};
	
	// 画像を DB から削除
	private void deletePicture(String path) {
		ContentResolver contentResolver = this.getContentResolver();
		contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] {path});
	}
	
	// 画像を DB に登録
	private void registPicture(String path, int ori) {
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = this.getContentResolver();
		values.put(ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(ImageColumns.ORIENTATION, ori);
		values.put(ImageColumns.DATA, path);
		// 登録
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	// スライドインアニメーション
	void slideIn(View view, String property, float value, int duration) {
    	// The view starts the animation from the given offset and slides to 0 over the duration.
    	view.setVisibility(View.INVISIBLE);
    	// property を value から 0 に変える
    	ObjectAnimator tX = ObjectAnimator.ofFloat(view, property, value, 0f);
    	tX.setDuration(duration);
    	tX.start();
    	view.setVisibility(View.VISIBLE);
	}
}
