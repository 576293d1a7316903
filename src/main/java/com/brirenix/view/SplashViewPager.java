/*
 * A ViewPager for splash pages that calls LastPageCallback.startAct when the user swipes forward
 * on the last page or taps it, and turns a tap on any other page into a move to the next page.
 * onTouchEvent tracks each gesture from down to up in the fields. It then always passes the event
 * on to ViewPager, so normal paging still happens.
 */
package com.brirenix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SplashViewPager extends ViewPager {
    int oldX, oldY;
    int startX, startY;
    boolean isLast = false;
    /**
     * Stays true only while no move event has gone rightward, that is, while the drag has never
     * pulled back toward earlier pages.
     */
    boolean rightSlide = true;

    public void setLastPageCallback(LastPageCallback lastPageCallback) {
        this.lastPageCallback = lastPageCallback;
    }

    private LastPageCallback lastPageCallback;

    public SplashViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Any exception from the base interception is swallowed, and the gesture is then
            // claimed by this pager.
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int currentX = (int) ev.getX();
        int currentY = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // An adapter must be set here. The last-page check is fixed at the start of each
                // gesture.
                isLast = getCurrentItem() == getAdapter().getCount() - 1;
                rightSlide = true;
                startX = currentX;
                startY = currentY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentX > oldX) {
                    rightSlide = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Any difference between the down and up points counts as a swipe; identical
                // points count as a tap.
                if (startX != currentX || startY != currentY) {
                    if (isLast && rightSlide && lastPageCallback != null) {
                        lastPageCallback.startAct();
                    }
                } else {
                    if (isLast) {
                        if (lastPageCallback != null) {
                            lastPageCallback.startAct();
                        }
                    } else {
                        arrowScroll(View.FOCUS_FORWARD);
                    }
                }
                break;
            default:
                break;
        }
        oldX = currentX;
        oldY = currentY;

        return super.onTouchEvent(ev);
    }

    public interface LastPageCallback {
        void startAct();
    }
}
