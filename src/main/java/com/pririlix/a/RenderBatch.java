/*
 * Collects textured quads with a colour on every vertex in growing float arrays, then hands them
 * to OpenGL ES 1.0 client arrays as one triangle list. setColor applies to quads added after it,
 * and begin() empties the queue and restores opaque white. flush copies the queued part into
 * direct buffers, draws it and empties the queue again, but keeps the colour.
 */
package com.pririlix.a;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Queues coloured, textured quads and draws them all in one call.
 */
public class RenderBatch {

	/** Two triangles a quad: top left, top right, bottom left, then top right, bottom right, bottom left. */
	private static final int[] CORNER_SIDES_X = {-1, 1, -1, 1, 1, -1};
	/**
	 * Each side is -1 or 1 times half the size, so corner 0 is the top left and corner 1 the top
	 * right.
	 */
	private static final int[] CORNER_SIDES_Y = {-1, -1, 1, -1, 1, 1};

	/**
	 * Room for 64 quads at first: 6 vertices of 2 floats each for positions and texture
	 * coordinates, and 6 of 4 floats each for colours.
	 */
	private float[] vertices = new float[64 * 12];
	private float[] textureCoords = new float[64 * 12];
	private float[] colors = new float[64 * 24];
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private FloatBuffer colorBuffer;
	private int quadCount;
	private float red = 1;
	private float green = 1;
	private float blue = 1;
	private float alpha = 1;

	public void begin() {
		quadCount = 0;
		setColor(1, 1, 1, 1);
	}

	public void setColor(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	public void clear() {
		quadCount = 0;
	}

	/**
	 * Queues the rectangle at (x, y) turned by degrees about its centre, showing the texture
	 * from (u0, v0) at its top left corner to (u1, v1) at its bottom right one.
	 */
	void add(float x, float y, float width, float height, float degrees, float u0, float v0, float u1, float v1) {
		// All three arrays double together, so they keep their 12 to 24 ratio; the 65th quad needs
		// 780 floats, more than 768, so the vertex arrays grow to 1536.
		if ((quadCount + 1) * 12 > vertices.length) {
			vertices = grow(vertices);
			textureCoords = grow(textureCoords);
			colors = grow(colors);
		}
		double radians = Math.toRadians(degrees);
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);
		float centerX = x + width / 2;
		float centerY = y + height / 2;
		int vertex = quadCount * 12;
		int color = quadCount * 24;
		for (int corner = 0; corner < 6; corner++) {
			float cornerX = CORNER_SIDES_X[corner] * width / 2;
			float cornerY = CORNER_SIDES_Y[corner] * height / 2;
			// Turns the corner about the centre: turning a 20 by 10 quad at (50, 50) by 90 degrees
			// takes its (-10, -5) corner from the centre (60, 55) to (65, 45).
			vertices[vertex] = centerX + cornerX * cos - cornerY * sin;
			vertices[vertex + 1] = centerY + cornerX * sin + cornerY * cos;
			// Picking by side rather than by value lets a u1 below u0 mirror the texture.
			textureCoords[vertex] = (CORNER_SIDES_X[corner] < 0) ? u0 : u1;
			textureCoords[vertex + 1] = (CORNER_SIDES_Y[corner] < 0) ? v0 : v1;
			vertex += 2;
			colors[color++] = red;
			colors[color++] = green;
			colors[color++] = blue;
			colors[color++] = alpha;
		}
		quadCount++;
	}

	/** Draws what is queued, then empties the queue. */
	public void flush(GL10 gl) {
		vertexBuffer = fill(vertexBuffer, vertices, quadCount * 12);
		textureBuffer = fill(textureBuffer, textureCoords, quadCount * 12);
		colorBuffer = fill(colorBuffer, colors, quadCount * 24);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		// Six vertices make the two triangles of one quad.
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, quadCount * 6);
		quadCount = 0;
	}

	private static float[] grow(float[] array) {
		float[] grown = new float[array.length * 2];
		System.arraycopy(array, 0, grown, 0, array.length);
		return grown;
	}

	private static FloatBuffer fill(FloatBuffer buffer, float[] data, int count) {
		// The buffer is sized to the whole array, not to count, so it is only made again after the
		// arrays have grown; GL reads the floats in native byte order.
		if (buffer == null || buffer.capacity() < data.length) {
			buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		buffer.clear();
		buffer.put(data, 0, count);
		// flip leaves position 0 and limit count, so GL reads from the first float.
		buffer.flip();
		return buffer;
	}
}
