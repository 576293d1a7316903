/*
 * Checks PhotoImageView's gestures by dispatching synthetic touches to the view and reading its
 * display rectangle. A one-finger drag moves the image but stops at its edge. A two-finger spread
 * enlarges it while keeping its 2:1 shape. setUp lays out the view and records the downTime that
 * every later event reuses.
 */
package com.brirenix.common.photoview;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Touches reach the attacher as in the app: through the PhotoImageView it is attached to.
 * An 800x400 picture in a 400x400 view (centre crop) is shown at (-200, 0, 600, 400).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoImageAttacherTest {
	private PhotoImageView view;
	private long downTime;

	@Before
	public void setUp() {
		view = new PhotoImageView(RuntimeEnvironment.getApplication());
		view.setImageBitmap(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
		view.layout(0, 0, 400, 400);
		downTime = SystemClock.uptimeMillis();
		assertEquals(new RectF(-200, 0, 600, 400), view.getDisplayRectF());
	}

	@Test
	public void dragMovesTheImage() {
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 250, 200);
		touch(MotionEvent.ACTION_MOVE, 300, 200);
		RectF moved = view.getDisplayRectF();
		// The finger moved 100 px right, so left may move from -200 up to -100 but no further.
		assertTrue("image follows the finger right: " + moved, moved.left > -200 && moved.left <= -100);
		assertEquals(800, moved.width(), 0);

		// The image stops at its left edge.
		touch(MotionEvent.ACTION_MOVE, 600, 200);
		touch(MotionEvent.ACTION_UP, 600, 200);
		// Moving to x 600 would carry left to +200; instead the image is held at 0, its left edge
		// on the view's left edge.
		assertEquals(0, view.getDisplayRectF().left, 0);
	}

	@Test
	public void pinchZoomsTheImage() {
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		// Second finger down: pointer index 1 is packed into the action's pointer-index bits.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
		for (int i = 1; i <= 5; i++) {
			// The finger gap grows from 200 to 300 px over five steps, a 1.5x spread that would
			// take the 800-px width to 1200, above the asserted 900.
			pinch(MotionEvent.ACTION_MOVE, 100 - 10 * i, 300 + 10 * i);
		}
		RectF zoomed = view.getDisplayRectF();
		assertTrue("image grows: " + zoomed, zoomed.width() > 900);
		assertEquals(zoomed.width() / 2, zoomed.height(), 2);
	}

	private void touch(int action, float x, float y) {
		MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Two fingers on the horizontal line y = 200, at x0 and x1. */
	private void pinch(int action, float x0, float x1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[] xs = {x0, x1};
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords,
				0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
