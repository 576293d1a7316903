/*
 * Static helpers for touch handling and frame pacing. postOnAnimation reposts a runnable on the
 * view after 16 ms, about one frame at 60 fps. getPointerIndex pulls the pointer index out of a
 * MotionEvent action.
 */
package com.brirenix.common.photoview;

import android.annotation.TargetApi;
import android.view.MotionEvent;
import android.view.View;

public class Compat {

	private static final int SIXTY_FPS_INTERVAL = 16;

	public static void postOnAnimation(View view, Runnable runnable) {
		view.postDelayed(runnable, SIXTY_FPS_INTERVAL);
	}

	public static int getPointerIndex(int action) {
		return getPointerIndexEclair(action);
	}

	@TargetApi(5)
	private static int getPointerIndexEclair(int action) {
		// The pointer-index bits are masked and shifted down, so a second-finger
		// ACTION_POINTER_DOWN gives index 1.
		return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}

	@TargetApi(11)
    private static int getPointerIndexHoneyComb(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

}
