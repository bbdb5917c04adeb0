/*
 * Stand-in for the GL thread and the OpenGL ES 1.1 driver behind android.opengl.GLSurfaceView,
 * which Robolectric does not give; it replaces Robolectric's ShadowGLSurfaceView and sits on the
 * surface of SurfaceStandIn. There is no GL thread: the renderer hears onSurfaceCreated (when its
 * context is new: first, and after onPause) and onSurfaceChanged as the surface comes or changes,
 * and requestRender (onDrawFrame while the surface exists) and queueEvent run on the main looper,
 * in order. Its GL10 draws nothing; it answers what a renderer reads back: the modelview and
 * projection matrix stacks (the math by android.opengl.Matrix), the viewport, and texture names.
 */
package standin;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLSurfaceView.class)
public class GLStandIn extends SurfaceStandIn implements InvocationHandler {

	final Handler main = new Handler(Looper.getMainLooper());
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class }, this);
	final ArrayDeque<float[]> modelview = new ArrayDeque<>(), projection = new ArrayDeque<>();
	ArrayDeque<float[]> stack = modelview;
	final int[] viewport = new int[4];
	int textures;
	GLSurfaceView.Renderer renderer;
	boolean context;

	{
		for (ArrayDeque<float[]> s : List.of(modelview, projection)) {
			s.push(new float[16]);
			Matrix.setIdentityM(s.peek(), 0);
		}
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * The mode is ignored: frames come only from requestRender. GLSurfaceView in
	 * RENDERMODE_CONTINUOUSLY draws again and again.
	 */
	@Implementation
	protected void setRenderMode(int mode) {
	}

	@Implementation
	protected void requestRender() {
		main.post(() -> {
			if (width > 0) {
				renderer.onDrawFrame(gl);
			}
		});
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		main.post(r);
	}

	@Implementation
	protected void onResume() {
	}

	@Implementation
	protected void onPause() {
		context = false;
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
		if (!context) {
			context = true;
			renderer.onSurfaceCreated(gl, null);
		}
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		renderer.onSurfaceChanged(gl, w, h);
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] a) {
		switch (m.getName()) {
			case "glMatrixMode":
				stack = (int) a[0] == GL10.GL_PROJECTION ? projection : modelview;
				break;
			case "glLoadIdentity":
				Matrix.setIdentityM(stack.peek(), 0);
				break;
			case "glFrustumf":
				float[] f = new float[16], r = new float[16];
				Matrix.frustumM(f, 0, (float) a[0], (float) a[1], (float) a[2], (float) a[3], (float) a[4], (float) a[5]);
				Matrix.multiplyMM(r, 0, stack.pop(), 0, f, 0);
				stack.push(r);
				break;
			case "glTranslatef":
				Matrix.translateM(stack.peek(), 0, (float) a[0], (float) a[1], (float) a[2]);
				break;
			case "glRotatef":
				Matrix.rotateM(stack.peek(), 0, (float) a[0], (float) a[1], (float) a[2], (float) a[3]);
				break;
			case "glPushMatrix":
				stack.push(stack.peek().clone());
				break;
			case "glPopMatrix":
				// Popping the last matrix empties the stack here, and the next peek gives null. GL
				// reports GL_STACK_UNDERFLOW and keeps the matrix.
				stack.pop();
				break;
			case "glViewport":
				for (int i = 0; i < 4; i++) {
					viewport[i] = (int) a[i];
				}
				break;
			case "glGetIntegerv":
				if ((int) a[0] == GL11.GL_VIEWPORT) {
					System.arraycopy(viewport, 0, a[1], (int) a[2], 4);
				}
				break;
			case "glGetFloatv":
				System.arraycopy(((int) a[0] == GL11.GL_PROJECTION_MATRIX ? projection : modelview).peek(), 0, a[1], (int) a[2], 16);
				break;
			case "glGenTextures":
				for (int i = 0; i < (int) a[0]; i++) {
					((int[]) a[1])[(int) a[2] + i] = ++textures;
				}
				break;
		}
		return null;
	}
}
