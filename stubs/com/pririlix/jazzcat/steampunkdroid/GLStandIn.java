/*
 * Stand-in for the device's OpenGL ES 1.0, which a run on the JVM does not have. It draws
 * nothing: it hands out texture names for glGenTextures and records each GL10 call with its
 * arguments, and, as Robolectric's shadow of GLUtils, each bitmap uploaded as a texture (as
 * "texImage2D" with a copy of the bitmap), so that a run can see what was drawn.
 */
package com.pririlix.jazzcat.steampunkdroid;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLStandIn implements InvocationHandler {

	/** The stand-in made last, which the uploads go to. */
	private static GLStandIn current;

	/** Each call: its name, then its arguments. */
	public final List<Object[]> calls = new ArrayList<Object[]>();
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class}, this);
	private int nextTextureName = 1;

	public GLStandIn() {
		current = this;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getName().equals("glGenTextures")) {
			int[] names = (int[]) args[1];
			for (int index = 0; index < (Integer) args[0]; index++) {
				names[(Integer) args[2] + index] = nextTextureName++;
			}
		}
		record(method.getName(), (args == null) ? new Object[0] : args);
		// Every call draws nothing and returns null, so a call whose GL10 method returns a
		// primitive, such as glGetError, throws NullPointerException here, where OpenGL ES returns
		// a value.
		return null;
	}

	private void record(String name, Object[] args) {
		Object[] call = new Object[args.length + 1];
		call[0] = name;
		System.arraycopy(args, 0, call, 1, args.length);
		calls.add(call);
	}

	/** The calls of that name, oldest first. */
	public List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] call : calls) {
			if (call[0].equals(name)) {
				found.add(call);
			}
		}
		return found;
	}

	@Implements(GLUtils.class)
	public static class Uploads {

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			current.record("texImage2D", new Object[] {target, level, bitmap.copy(bitmap.getConfig(), false), border});
		}
	}
}
