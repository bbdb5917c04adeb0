/*
 * Stand-in for the device's camera (android.hardware.Camera): Robolectric's ShadowCamera with what
 * it lacks for taking a photo. The parameters offer zoom up to 30, autoFocus reports success on the
 * main looper, and takePicture hands over the JPEG set with setPicture, what the lens sees.
 */
package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

	static byte[] picture;

	@RealObject
	Camera camera;

	public static void setPicture(byte[] jpeg) {
		picture = jpeg;
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters p = super.getParameters();
		if (p.get("max-zoom") == null) {
			p.set("zoom-supported", "true");
			p.set("max-zoom", 30);
			p.set("zoom", 0);
		}
		return p;
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback cb) {
		super.autoFocus(cb);
		if (cb != null) new Handler(Looper.getMainLooper()).post(() -> invokeAutoFocusCallback(true, camera));
	}

	/**
	 * raw is ignored here, unlike Android, which calls it, with null data when no raw buffer was
	 * added.
	 */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		byte[] data = picture;
		if (data == null) throw new IllegalStateException("no picture set");
		if (shutter != null) shutter.onShutter();
		if (jpeg != null) new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(data, camera));
	}
}
