package jp.drarino.DrarinoCamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.Host;
import standin.SurfaceStandIn;

/**
 * The start: does the host's part of launching the app (mvn -B test -Dtest=AppRun). It starts the
 * activity that the manifest names as the launcher on a phone-sized screen and writes what the
 * window shows to target/screen.png, each surface drawn in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

	@Test
	public void start() throws Exception {
		Host.install();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher's class comes from the manifest, and asSubclass fails at once if it is not
		// an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the work posted during setup, so the window is laid out before it is measured and
		// drawn.
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		// View.draw leaves out what a surface posts, so the backgrounds must be set before
		// drawing.
		showSurfaces(root);
		// The decor view must have a non-zero size here, or createBitmap throws.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activity.getClass().getName() + "; the screen is in " + file.getAbsolutePath());
	}

	/** Lays what each surface last posted under its view, where the device's compositor shows it. */
	static void showSurfaces(View view) {
		Bitmap posted = view instanceof SurfaceView ? SurfaceStandIn.posted((SurfaceView) view) : null;
		// A surface that posted nothing keeps its own background.
		if (posted != null) {
			view.setBackground(new BitmapDrawable(view.getResources(), posted));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				showSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
