package jp.drarino.DrarinoCamera;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the app's threads, and pictures the tests make. */
final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	static void await(BooleanSupplier condition) {
		// The deadline is wall-clock time, so a condition that never holds fails the test after
		// ten seconds instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				// The pause gives the app's background threads time to finish and post their
				// results.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A dark car-like picture with a white plate-like box at each of the given rects. */
	static Bitmap car(int width, int height, Rect... plates) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// The background stays below 160 in every channel, so in NumberMaskStandIn only the white
		// rects count as light pixels.
		canvas.drawColor(Color.rgb(40, 40, 60));
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		for (Rect plate : plates) {
			canvas.drawRect(plate, paint);
		}
		return bmp;
	}

	static byte[] jpeg(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** Writes the picture as a JPEG file. */
	static File jpegFile(File file, Bitmap bmp) throws IOException {
		// Missing folders are created first. If that fails, the FileOutputStream below throws.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(bmp));
		}
		return file;
	}
}
