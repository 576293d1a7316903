/*
 * Wraps an OverScroller behind a small set of methods, created through a static factory; calls
 * pass straight through. A fling is started with fling, then computeScrollOffset is polled until
 * it returns false, reading getCurrX and getCurrY each time.
 */
package com.brirenix.common.photoview.scrollerproxy;

import android.content.Context;
import android.widget.OverScroller;

/**
 * The fling scroller of PhotoImageAttacher, over OverScroller.
 */
public class ScrollerProxy {
	private final OverScroller mScroller;

	private ScrollerProxy(Context context) {
		mScroller = new OverScroller(context);
	}

	public static ScrollerProxy getScroller(Context context) {
		return new ScrollerProxy(context);
	}

	public boolean computeScrollOffset() {
		return mScroller.computeScrollOffset();
	}

	/**
	 * Bounds are inclusive min and max positions; overX and overY allow that much travel past them
	 * before the scroller springs back.
	 */
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
			int maxY, int overX, int overY) {
		mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
	}

	public void forceFinished(boolean finished) {
		mScroller.forceFinished(finished);
	}

	public boolean isFinished() {
		return mScroller.isFinished();
	}

	public int getCurrX() {
		return mScroller.getCurrX();
	}

	public int getCurrY() {
		return mScroller.getCurrY();
	}
}
