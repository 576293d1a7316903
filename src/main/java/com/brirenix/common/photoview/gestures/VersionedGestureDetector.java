/*
 * Builds the GestureDetector that turns raw touch events into drag, fling and pinch calls on an
 * OnGestureListener. Every event goes first to a ScaleGestureDetector for pinches. The inner
 * detector then tracks one active pointer, whose last position and a VelocityTracker are kept
 * across events. A gesture starts with ACTION_DOWN, which resets that state. UP or CANCEL ends it,
 * and UP can first report a fling.
 */
package com.brirenix.common.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.brirenix.common.photoview.Compat;

public final class VersionedGestureDetector {

	private VersionedGestureDetector() {
	}

	public static GestureDetector newInstance(Context context, OnGestureListener listener) {
		return new ScaleDragDetector(context, listener);
	}

	/**
	 * Pinch through ScaleGestureDetector; drag follows one active pointer once it has moved past
	 * the touch slop; a drag released faster than the minimum fling velocity becomes a fling.
	 */
	private static class ScaleDragDetector implements GestureDetector {
		/**
		 * Marks that no pointer is being tracked between gestures.
		 */
		private static final int INVALID_POINTER_ID = -1;

		private final OnGestureListener mListener;
		private final ScaleGestureDetector mScaleDetector;
		private final float mTouchSlop;
		private final float mMinimumVelocity;

		private VelocityTracker mVelocityTracker;
		private int mActivePointerId = INVALID_POINTER_ID;
		private float mLastTouchX;
		private float mLastTouchY;
		private boolean mIsDragging;

		ScaleDragDetector(Context context, OnGestureListener listener) {
			mListener = listener;
			ViewConfiguration configuration = ViewConfiguration.get(context);
			mTouchSlop = configuration.getScaledTouchSlop();
			mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
			// Slop and fling threshold are read once, scaled to this device's density.
			mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					float scaleFactor = detector.getScaleFactor();
					// A NaN or infinite factor would corrupt the listener's scale; returning false
					// leaves the detector's base span unchanged for the next step.
					if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
						return false;
					}
					mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
					return true;
				}
			});
		}

		@Override
		public boolean isScaling() {
			return mScaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The scale detector sees every event, including moves that also drive a drag below.
			mScaleDetector.onTouchEvent(ev);

			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mActivePointerId = ev.getPointerId(0);
				// The attacher keeps the UP of a handed-off gesture from us, so a tracker may be left.
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
				}
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(ev);
				mLastTouchX = ev.getX();
				mLastTouchY = ev.getY();
				mIsDragging = false;
				break;

			case MotionEvent.ACTION_MOVE: {
				// The tracked pointer may be missing from this event, e.g. after CANCEL reset it;
				// such moves are ignored.
				int index = ev.findPointerIndex(mActivePointerId);
				if (index < 0) {
					break;
				}
				float x = ev.getX(index);
				float y = ev.getY(index);
				float dx = x - mLastTouchX;
				float dy = y - mLastTouchY;
				if (!mIsDragging) {
					// The last touch is not updated until the drag starts, so the slop is measured
					// from the down point as a total distance.
					mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
				}
				if (mIsDragging) {
					mListener.onDrag(dx, dy, 0);
					// Updating only while dragging makes each onDrag an increment since the
					// previous drag step.
					mLastTouchX = x;
					mLastTouchY = y;
					if (mVelocityTracker != null) {
						// Only drag moves feed the tracker, so a fling velocity reflects the
						// dragging motion.
						mVelocityTracker.addMovement(ev);
					}
				}
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				// When the active pointer lifts, the drag goes on with another one, from where it is.
				int index = Compat.getPointerIndex(ev.getAction());
				if (ev.getPointerId(index) == mActivePointerId) {
					// The other pointer is picked by index 0 or 1, which covers the two-finger
					// case.
					int newIndex = index == 0 ? 1 : 0;
					mActivePointerId = ev.getPointerId(newIndex);
					mLastTouchX = ev.getX(newIndex);
					mLastTouchY = ev.getY(newIndex);
				}
				break;
			}

			case MotionEvent.ACTION_UP:
				if (mIsDragging && mVelocityTracker != null) {
					mLastTouchX = ev.getX();
					mLastTouchY = ev.getY();
					mVelocityTracker.addMovement(ev);
					mVelocityTracker.computeCurrentVelocity(1000);
					float vX = mVelocityTracker.getXVelocity();
					float vY = mVelocityTracker.getYVelocity();
					// A fling needs either axis to reach the system minimum; velocities are per
					// second because of computeCurrentVelocity(1000).
					if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity) {
						mListener.onFling(mLastTouchX, mLastTouchY, -vX, -vY);
					}
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				// Shared by UP and CANCEL: the tracker is returned to the pool and tracking stops
				// until the next DOWN.
				mActivePointerId = INVALID_POINTER_ID;
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				break;
			}
			// Returning true always keeps the rest of the event stream coming to this detector.
			return true;
		}
	}
}
