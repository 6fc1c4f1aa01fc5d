/*
 * Checks the drawing engine without a device. Each test builds Envelope, FrameSequence, Scene,
 * Camera or RenderBatch objects with round numbers, and their GL calls go to a recording
 * GLStandIn. After a flush, a test reads the recorded vertex, colour and draw-call arguments back
 * to check where quads were queued and how many.
 */
package com.pririlix.a;

import static org.junit.Assert.assertEquals;

import com.pririlix.jazzcat.steampunkdroid.GLStandIn;

import org.junit.Test;

import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The rules that the wallpaper's drawing rests on.
 */
public class SceneEngineTest {

	/**
	 * gl.gl is passed as the GL10, and gl.calls(name) lists the arguments recorded for each call
	 * of that name.
	 */
	private GLStandIn gl = new GLStandIn();

	/** The x (or y) of each quad's first vertex in the last flush. */
	private float[] quadStarts(int axis) {
		List<Object[]> pointers = gl.calls("glVertexPointer");
		FloatBuffer vertices = (FloatBuffer) pointers.get(pointers.size() - 1)[4];
		// Each quad takes 12 floats and the buffer's limit is what flush put in, so limit / 12 is
		// the quad count; axis 0 reads x and axis 1 reads y.
		float[] starts = new float[vertices.limit() / 12];
		for (int quad = 0; quad < starts.length; quad++) {
			starts[quad] = vertices.get(quad * 12 + axis);
		}
		return starts;
	}

	@Test
	public void envelopeMovesThroughItsStates() {
		Envelope envelope = new Envelope(400, 800, 500);
		envelope.start(EnvelopeState.ATTACK, 1000);
		envelope.update(1200, false);
		assertEquals(EnvelopeState.ATTACK, envelope.getState());
		// 200 ms of the 400 ms attack.
		assertEquals(0.5f, envelope.progress(), 0.001f);
		// Attack and hold have passed: release 2 started at 1000 + 400 + 800.
		envelope.update(2300, false);
		assertEquals(EnvelopeState.RELEASE_2, envelope.getState());
		assertEquals(2200, envelope.stateStartMillis());
		// 100 ms into the 500 ms release.
		assertEquals(0.2f, envelope.progress(), 0.001f);
		// 2700 - 2200 reaches 500, so RELEASE_2 ends.
		envelope.update(2700, false);
		assertEquals(EnvelopeState.NONE, envelope.getState());

		// Held down, the attack ends in HOLD, which lasts until started again.
		envelope.start(EnvelopeState.ATTACK, 0);
		envelope.update(100000, true);
		assertEquals(EnvelopeState.HOLD, envelope.getState());
		// 400 + 800 + 500.
		assertEquals(1700, envelope.totalMillis());
	}

	@Test
	public void frameSequenceLoopsThroughItsFrames() {
		FrameSequence sequence = new FrameSequence(4);
		sequence.addFrame(7, 100);
		sequence.addFrame(8, 50);
		sequence.addFrame(9, 50);
		assertEquals(200, sequence.durationMillis());
		// Before the start, the first frame shows.
		assertEquals(7, sequence.spriteAt(-30));
		assertEquals(7, sequence.spriteAt(99));
		assertEquals(8, sequence.spriteAt(100));
		assertEquals(9, sequence.spriteAt(199));
		// 200 wraps back to 0.
		assertEquals(7, sequence.spriteAt(200));
	}

	@Test
	public void sceneSizesAndAlignsTheSelectedSprite() {
		Scene scene = new Scene();
		Sprite stretched = new Sprite(0, 0, 200, 400);
		stretched.horizontalScale = ScaleMode.MATCH_WIDTH;
		stretched.verticalScale = ScaleMode.MATCH_HEIGHT;
		stretched.horizontalFactor = 0.5f;
		scene.addSprite(stretched);
		Sprite shaped = new Sprite(0, 0, 100, 400);
		shaped.horizontalScale = ScaleMode.MATCH_HEIGHT;
		shaped.verticalScale = ScaleMode.MATCH_HEIGHT;
		shaped.horizontalAlign = Alignment.RIGHT;
		shaped.verticalAlign = Alignment.TOP;
		scene.addSprite(shaped);
		Sprite half = new Sprite(0, 0, 100, 400);
		half.flip();
		half.horizontalScale = ScaleMode.MATCH_HALF_WIDTH;
		half.verticalScale = ScaleMode.FILL_ROTATED;
		half.horizontalAlign = Alignment.RIGHT_EDGE_TO_CENTER;
		scene.addSprite(half);
		scene.addSprite(new Sprite(0, 0, 10, 20));

		scene.select(0, 1000, 2000);
		// 200 * (1000 / 200) * 0.5 and 400 * (2000 / 400), centred at (1000 - 500) / 2.
		assertEquals(500, scene.width, 0.01f);
		assertEquals(2000, scene.height, 0.01f);
		assertEquals(250, scene.x, 0.01f);
		scene.select(1, 1000, 2000);
		// MATCH_HEIGHT on both axes gives 2000 / 400 = 5 for each, so the sprite is 500 wide and
		// placed at 1000 - 500.
		assertEquals(500, scene.width, 0.01f);
		assertEquals(500, scene.x, 0.01f);
		assertEquals(0, scene.y, 0.01f);
		scene.select(2, 1000, 2000);
		// The flip keeps its sign in sourceWidth, but not in the drawn width: 1000 / 2 / -100 =
		// -5, and -5 times -100 gives 500.
		assertEquals(-100, scene.sourceWidth);
		assertEquals(500, scene.width, 0.01f);
		// FILL_ROTATED on the height uses the width: 400 * 1000 / 400.
		assertEquals(1000, scene.height, 0.01f);
		// Right edge on the middle: 500 - 500.
		assertEquals(0, scene.x, 0.01f);
		scene.selectScaled(3, 1000, 2000, 3);
		assertEquals(30, scene.width, 0.01f);
		assertEquals(485, scene.x, 0.01f);
		// 10 by 20 times 3, centred at (1000 - 30) / 2 and (2000 - 60) / 2.
		assertEquals(970, scene.y, 0.01f);
		scene.align(null, Alignment.BOTTOM, 1000, 2000);
		assertEquals(485, scene.x, 0.01f);
		// x stays; the bottom places y at 2000 - 60.
		assertEquals(1940, scene.y, 0.01f);
	}

	@Test
	public void cameraCoversTheScreenWithMovingStrips() {
		Scene scene = new Scene();
		Sprite strip = new Sprite(0, 0, 300, 50);
		strip.horizontalAlign = Alignment.LEFT;
		scene.addSprite(strip);
		// 300 by 50 at scale 1, with x at 0 and y at (2000 - 50) / 2 = 975.
		scene.select(0, 1000, 2000);
		Camera camera = new Camera();
		camera.setSize(1000, 2000);
		RenderBatch batch = new RenderBatch();

		camera.reset().scroll(batch, scene, ScrollDirection.NONE_FILL_RIGHT, 1000, 0, 250);
		batch.flush(gl.gl);
		assertEquals(4, quadStarts(0).length);
		// No shift, so the copies start at 0, 300, 600 and 900.
		assertEquals(0, quadStarts(0)[0], 0.01f);
		// A quarter of the period moves the strip by a quarter of its length.
		camera.scroll(batch, scene, ScrollDirection.RIGHT, 1000, 0, 1250);
		batch.flush(gl.gl);
		assertEquals(5, quadStarts(0).length);
		// 250 ms of 1000 ms over a length of 300 is 75; 75 - 300 = -225, then copies run up to
		// 975.
		assertEquals(-225, quadStarts(0)[0], 0.01f);
		camera.offset(0, 10).scroll(batch, scene, ScrollDirection.LEFT, 1000, 0, 250);
		batch.flush(gl.gl);
		// -75 already lies in (-300, 0], so it stays where it is; y is 975 + 10.
		assertEquals(-75, quadStarts(0)[0], 0.01f);
		assertEquals(985, quadStarts(1)[0], 0.01f);
		// Up and down run along the height, in steps of the sprite's height.
		camera.reset().scroll(batch, scene, ScrollDirection.DOWN, 1000, 0, 250);
		batch.flush(gl.gl);
		assertEquals(41, quadStarts(1).length);
		// A shift of 12.5 on a length of 50; 987.5 - 20 * 50 = -12.5, and copies every 50 up to
		// 2000 make 41.
		assertEquals(-12.5f, quadStarts(1)[0], 0.01f);
		assertEquals(0, quadStarts(0)[0], 0.01f);
	}

	@Test
	public void renderBatchDrawsAllQueuedQuadsInOneCall() {
		Scene scene = new Scene();
		scene.addSprite(new Sprite(0, 0, 20, 10));
		scene.select(0, 100, 100);
		RenderBatch batch = new RenderBatch();
		batch.begin();
		batch.setColor(0.5f, 0.5f, 0.5f, 0.25f);
		// 100 quads are more than the first room for 64, so the arrays grow.
		for (int quad = 0; quad < 100; quad++) {
			scene.draw(batch, quad, 0);
		}
		// Turned a quarter about its centre (60, 55), the top left corner goes to (65, 45).
		scene.drawRotated(batch, 50, 50, 20, 10, 90);
		batch.flush(gl.gl);
		Object[] draw = gl.calls("glDrawArrays").get(0);
		assertEquals(GL10.GL_TRIANGLES, draw[1]);
		// 101 quads of 6 vertices each.
		assertEquals(606, draw[3]);
		assertEquals(99, quadStarts(0)[99], 0.01f);
		assertEquals(65, quadStarts(0)[100], 0.01f);
		assertEquals(45, quadStarts(1)[100], 0.01f);
		List<Object[]> colors = gl.calls("glColorPointer");
		// The last vertex's alpha, at index 606 * 4 - 1.
		assertEquals(0.25f, ((FloatBuffer) colors.get(0)[4]).get(606 * 4 - 1), 0.001f);

		// begin() restores opaque white; flush() emptied the queue.
		batch.begin();
		scene.draw(batch, 0, 0);
		batch.flush(gl.gl);
		assertEquals(1f, ((FloatBuffer) gl.calls("glColorPointer").get(1)[4]).get(3), 0.001f);
		batch.flush(gl.gl);
		// The second and third draws: one quad, then the empty queue.
		assertEquals(6, gl.calls("glDrawArrays").get(1)[3]);
		assertEquals(0, gl.calls("glDrawArrays").get(2)[3]);
	}
}
