package com.sybevel.Carrom3DFull;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the GL driver and the GL thread, for runs and tests under Robolectric, where no
 * frame is ever drawn: a GL10/GL11 object that draws nothing (it only hands out names for
 * textures and buffers), and the GL thread's calls into the renderer.
 */
public class GLStandIn {
	private static int names = 0;

	public static GL10 Create() {
		return (GL10) Proxy.newProxyInstance(GLStandIn.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11ExtensionPack.class }, (proxy, method, args) -> {
					if (method.getName().startsWith("glGen") && args.length == 3 && args[1] instanceof int[])
						for (int i = 0; i < (Integer) args[0]; i++)
							((int[]) args[1])[(Integer) args[2] + i] = ++names;
					Class<?> t = method.getReturnType();
					if (t == boolean.class)
						return Boolean.FALSE;
					if (t == int.class)
						return Integer.valueOf(0);
					return t == float.class ? (Object) Float.valueOf(0) : null;
				});
	}

	/** The surface is created at the given size, then frames are drawn 16 ms apart. */
	public static GL10 Start(GameRenderer renderer, int width, int height) {
		GL10 gl = Create();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, width, height);
		return gl;
	}

	public static void Frames(GameRenderer renderer, GL10 gl, int n) {
		for (int i = 0; i < n; i++) {
			renderer.onDrawFrame(gl);
			ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}
}
