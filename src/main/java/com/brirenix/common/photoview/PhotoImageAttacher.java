/*
 * Installs itself as the touch listener of a PhotoImageView. It then routes each event to a
 * scale/drag detector, which calls back onDrag, onFling and onScale, and to an Android
 * GestureDetector for taps, long presses and double taps. Drags move the image through
 * moveByTouch. When a drag reports out of range, either the transmit listener takes the rest of
 * the gesture through the isOutRange flag, or the parent is allowed to intercept. Fling and zoom
 * animations are runnables posted on the view that repost themselves through Compat, and each new
 * one cancels the running fling or zoom. Single taps are held back by the double-tap timeout
 * through a Handler.
 */
package com.brirenix.common.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.brirenix.common.photoview.gestures.OnGestureListener;
import com.brirenix.common.photoview.gestures.VersionedGestureDetector;
import com.brirenix.common.photoview.scrollerproxy.ScrollerProxy;

public class PhotoImageAttacher implements View.OnTouchListener, OnGestureListener {
	private FlingRunnable mCurrentFlingRunnable;
	private IPhotoImageViewOutRangeTransmitListener photoImageViewOutRangeTransmitListener;
	private PhotoImageView imageView;
	private com.brirenix.common.photoview.gestures.GestureDetector mScaleDragDetector;
	private boolean zoomable = true;
	private static final int TAP_IDLE = 0;
	private static final int TAP_SINGLE = 1;
	private static final int TAP_DOUBLE = 2;
	/**
	 * Set to TAP_SINGLE on a single tap up and briefly to TAP_DOUBLE during a double tap. It
	 * returns to TAP_IDLE when tapHandler runs or once the double-tap zoom is posted.
	 */
	private int tapState = TAP_IDLE;
	private static final Interpolator sInterpolator = new AccelerateDecelerateInterpolator();
	/**
	 * True from ACTION_DOWN until the first non-zero drag step, and passed to moveByTouch so that
	 * first step of each gesture is flagged.
	 */
	private boolean isFirstDrag = true;
	/**
	 * ACTION_UP skips the snap-back animation within 100 ms of this time, so a double-tap zoom is
	 * not replaced.
	 */
	private long lastDoubleTapTime = 0;
	/**
	 * Set in onDrag when the transmit listener takes over. While it is set and isTransmit holds,
	 * MOVE and UP go to the listener instead of the detectors. It is reset on ACTION_DOWN only
	 * when a listener is set.
	 */
	private boolean isOutRange = false;

	public PhotoImageAttacher(PhotoImageView imageView) {
		this.imageView = imageView;
		init();
	}
	
	public void setPhotoImageViewOutRangeTransmitListener(
			IPhotoImageViewOutRangeTransmitListener photoImageViewOutRangeTransmitListener) {
		this.photoImageViewOutRangeTransmitListener = photoImageViewOutRangeTransmitListener;
	}

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, where delayed clicks
	 * will run.
	 */
	private void init() {
		handler = new Handler();
		imageView.setOnTouchListener(this);
		setTapGesture();
		mScaleDragDetector = VersionedGestureDetector.newInstance(imageView.getContext(), this);
	}

	private PhotoImageView.OnPhotoImageViewTouchListener onPhotoImageViewTouchListener;

	public void setOnPhotoImageViewTouchListener(PhotoImageView.OnPhotoImageViewTouchListener onPhotoImageViewTouchListener) {
		this.onPhotoImageViewTouchListener = onPhotoImageViewTouchListener;
	}

	private void setTapGesture() {
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent motionEvent) {
				if (onPhotoImageViewTouchListener != null) {
					onPhotoImageViewTouchListener.onLongClick();
				}
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return super.onDown(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The click waits for the double-tap timeout so that a double tap arriving in that
				// window can remove tapHandler and suppress it.
				tapState = TAP_SINGLE;//一次单击事件  handler延时处理
				// Removing first leaves one pending click, so quick repeated single taps yield one
				// click, timed from the latest tap.
				handler.removeCallbacks(tapHandler);
				handler.postDelayed(tapHandler, ViewConfiguration.getDoubleTapTimeout());
				return true; //已消费事件，屏蔽后续处理
			}
		});
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
				return false;
			}
			@Override
			public boolean onDoubleTap(MotionEvent motionEvent) { //双击事件 清除单击状态  执行缩放
				// Cancels the pending click and any running zoom, then animates from the current
				// display rect to the double-tap rect around the touch point.
				tapState = TAP_DOUBLE;
				handler.removeCallbacks(tapHandler);
				lastDoubleTapTime = System.currentTimeMillis();
				stopAnim();
				zoomRunnable = new AnimatedZoomRunnable(
						imageView.getDisplayRectF(), imageView.getDoubleTapRectF(motionEvent.getX(), motionEvent.getY()));
				imageView.post(zoomRunnable);
				tapState = TAP_IDLE;
				return false;
			}
			@Override
			public boolean onDoubleTapEvent(MotionEvent motionEvent) {
				return false;
			}
		});
	}

	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;
	}

	private AnimatedZoomRunnable zoomRunnable;
	/**
	 * Length of the zoom animation in ms; interpolate divides the elapsed time by it.
	 */
	private int ZOOM_DURATION = 200;

	/**
	 * Stops only the latest zoom runnable; earlier ones were already stopped, because every new
	 * zoom calls this before it is created.
	 */
	public void stopAnim() {
		if (zoomRunnable != null) {
			zoomRunnable.stopAnim();
		}
	}

	/**
	 * Consumes the event only when zoomable and a bitmap is present. During a transmit, MOVE and
	 * UP/CANCEL return false before the detectors see them.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// 全局touch事件处理
		boolean wasOnTouchEventCalled = false;
		if (zoomable && imageView.hasBitmap()) {
			// getAction keeps pointer-index bits, so secondary-pointer down/up events match no
			// case and reach only the detectors.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (photoImageViewOutRangeTransmitListener != null) {
					isOutRange = false;
					photoImageViewOutRangeTransmitListener.onTransmitDown();
		        }
				ViewParent parent = imageView.getParent();
				if (null != parent) {
					// Parent interception is blocked at the start of every gesture; onDrag lifts
					// the block when the image cannot move further.
					parent.requestDisallowInterceptTouchEvent(true); //通知父布局和祖父布局 本控件消费本次滑动
				}
				isFirstDrag = true;
				stopFlipping();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (isOutRange && photoImageViewOutRangeTransmitListener != null && photoImageViewOutRangeTransmitListener.isTransmit()) {
					photoImageViewOutRangeTransmitListener.onTransmitUp();
					return wasOnTouchEventCalled; //事件外抛
				}
				// An out-of-range image snaps back to the adjusted rect on release, unless a
				// double tap happened within the last 100 ms.
				if (imageView.isOutRange() && System.currentTimeMillis() - lastDoubleTapTime > 100) {
					stopAnim();
					zoomRunnable = new AnimatedZoomRunnable(imageView.getDisplayRectF(), imageView.getAdjustedRectF());
					imageView.post(zoomRunnable);
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (isOutRange && photoImageViewOutRangeTransmitListener != null && photoImageViewOutRangeTransmitListener.isTransmit()) {
					photoImageViewOutRangeTransmitListener.onTransmitMove(ev);
					return wasOnTouchEventCalled; //事件外抛
				}
				break;
			}
			if(null != mScaleDragDetector) { //缩放和拖动
				mScaleDragDetector.onTouchEvent(ev);
			}
			if (null != mGestureDetector) { //TAP事件
				mGestureDetector.onTouchEvent(ev);
			}
			wasOnTouchEventCalled = true;//事件消费
		}
		return wasOnTouchEventCalled;
	}

	/**
	 * Ignored while scaling. Deltas are truncated to ints, so a step of (0.7, -0.4) becomes (0, 0)
	 * and moves nothing.
	 */
	@Override
	public void onDrag(float dx, float dy, int type) {
		if (!mScaleDragDetector.isScaling()) { //非缩放状态
			int moveX = (int) dx; //float 移动距离 forX
			int moveY = (int) dy; //float 移动距离 forY
			if (moveX != 0 || moveY != 0) { //在X或Y方向上有移动
				boolean isOutRang = imageView.moveByTouch(moveX, moveY, isFirstDrag); //尝试发生移动的数据处理
				isFirstDrag = false; //非第一次拖动
				// Out of range with an active transmit listener, the rest of the gesture is routed
				// to it; otherwise the parent may intercept again.
				if(isOutRang && photoImageViewOutRangeTransmitListener != null 
						&& photoImageViewOutRangeTransmitListener.isTransmit()) {
					isOutRange = true;
					photoImageViewOutRangeTransmitListener.onTransmitStart(); //传递事件
				} else if (isOutRang) {
					ViewParent parent = imageView.getParent();
					if (null != parent) {
						parent.requestDisallowInterceptTouchEvent(false); //父布局向上传递事件
					}
				}
			}
		}
	}

	/**
	 * Flings only when the image is within range; an out-of-range image is left to the snap-back
	 * on ACTION_UP.
	 */
	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		if (!imageView.isOutRange()) {
			stopFlipping();
			mCurrentFlingRunnable = new FlingRunnable(imageView.getContext());
			mCurrentFlingRunnable.fling(imageView.width, imageView.height, (int) velocityX, (int) velocityY);
			imageView.post(mCurrentFlingRunnable);
		}
	}

	/**
	 * Forcing the scroller finished makes an already posted FlingRunnable return at its next run.
	 */
	protected void stopFlipping() {
		if (mCurrentFlingRunnable != null) {
			mCurrentFlingRunnable.cancelFling();
			mCurrentFlingRunnable = null;
		}
	}

	@Override
	public void onScale(float scale, float focusX, float focusY) {
		imageView.adjustScale(scale, focusX, focusY);
	}

	/**
	 * Drives a ScrollerProxy fling and applies each step's delta through moveByTouch, reposting
	 * every 16 ms until the scroller stops.
	 */
	private class FlingRunnable implements Runnable {
		private final ScrollerProxy mScroller;
		private int mCurrentX, mCurrentY;
		public FlingRunnable(Context context) {
			mScroller = ScrollerProxy.getScroller(context);
		}
		public void cancelFling() {
			mScroller.forceFinished(true);
		}
		public void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
			final RectF rect = imageView.getDisplayRectF();
			if (null == rect) {
				return;
			}
			// The scroller works in offsets, the negated rect origin: a rect at left -300 gives
			// startX 300.
			final int startX = Math.round(-rect.left);
			final int minX, maxX;
			// The range is 0..(rect width - view width) when the image is wider than the view,
			// e.g. 0..500 for a 1500-wide rect in a 1000 view; otherwise it is pinned at startX.
			if (viewWidth < rect.width()) {
				minX = 0;
				maxX = Math.round(rect.width() - viewWidth);
			} else {
				maxX = startX;
				minX = startX;
			}
			final int startY = Math.round(-rect.top);
			int minY, maxY;
			if (viewHeight < rect.height()) {
				minY = 0;
				maxY = Math.round(rect.height() - viewHeight);
			} else {
				minY = maxY = startY;
			}
			mCurrentX = startX;
			mCurrentY = startY;
			// No fling is started when neither axis has any range to move in.
			if (minX != maxX || minY != maxY) {
				mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
			}
		}
		@Override
		public void run() {
			// A post still queued after cancelFling finds the scroller finished and stops here.
			if (mScroller.isFinished()) {
				return; // remaining post that should not be handled
			}
			if (null == imageView) {
				return;
			}
			if (mScroller.computeScrollOffset()) { //未完成剩余的fling过程
				final int newX = mScroller.getCurrX();
				final int newY = mScroller.getCurrY();
				// Offsets grow as the image moves left, so the move is old minus new: offset 300
				// to 320 moves the image by -20.
				imageView.moveByTouch(mCurrentX - newX,  mCurrentY - newY, false);
				mCurrentX = newX;
				mCurrentY = newY;
				// Post On animation
				Compat.postOnAnimation(imageView, this);
			}
		}
	}
	
	private Handler handler;
	/**
	 * Runs one double-tap timeout after a single tap up. It clicks only if tapState is still
	 * TAP_SINGLE, then resets the state.
	 */
	private Runnable tapHandler = new Runnable() {
		@Override
		public void run() {
			if(tapState == TAP_SINGLE) {
				if (onPhotoImageViewTouchListener != null) {
					onPhotoImageViewTouchListener.onClick();
				}
			}
			tapState = TAP_IDLE;
		}
	};
	private GestureDetector mGestureDetector;

	/**
	 * Moves the display rect from startRect to targetRect over ZOOM_DURATION ms through
	 * setShowRectF, reposting until progress reaches 1.
	 */
	private class AnimatedZoomRunnable implements Runnable {
		private RectF startRect;
		private RectF targetRect;
		private final long mStartTime;
		private boolean isContunue = true;

		public AnimatedZoomRunnable(RectF startRect, RectF targetRect) {
			this.startRect = startRect;
			this.targetRect = targetRect;
			mStartTime = System.currentTimeMillis();
		}

		public void stopAnim() {
			isContunue = false;
		}

		@Override
		public void run() {
			// A stopped animation, or one with a null endpoint, ends leaving the last applied
			// rect.
			if (!isContunue || startRect == null || targetRect == null) {
				return;
			}
			// Cancels any fling every frame so it cannot move the image during the zoom.
			stopFlipping();
			float t = interpolate();
			// Each edge moves linearly by the eased progress: left 0 to -200 at t 0.5 gives -100.
			RectF rect = new RectF(
					startRect.left + (targetRect.left - startRect.left) * t,
					startRect.top + (targetRect.top - startRect.top) * t,
					startRect.right + (targetRect.right - startRect.right) * t,
					startRect.bottom + (targetRect.bottom - startRect.bottom) * t
			);
			imageView.setShowRectF(rect);
			// We haven't hit our target rect yet, so post ourselves
			// again
			if (t < 1f) {
				Compat.postOnAnimation(imageView, this);
			}
		}
		
		private float interpolate() {
			// 100 ms of 200 gives 0.5. The value is capped at 1 so the last frame lands exactly on
			// targetRect, then eased by the accelerate-decelerate curve.
			float t = 1f * (System.currentTimeMillis() - mStartTime) / ZOOM_DURATION;
			t = Math.min(1f, t); //动画进度最大为1
			t = sInterpolator.getInterpolation(t);
			return t;
		}

	}
}
