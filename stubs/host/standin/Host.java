/*
 * Stands in for the device the app is installed on: Robolectric's host set up with the media
 * store (MediaStoreStandIn) and two cameras, one facing back (id 0) and one facing front (id 1).
 * The start and each test call install() first.
 */
package standin;

import android.hardware.Camera.CameraInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

public class Host {

	public static void install() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		addCamera(0, CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, CameraInfo.CAMERA_FACING_FRONT);
	}

	static void addCamera(int id, int facing) {
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}
}
