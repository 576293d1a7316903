/*
 * Drives the splash guide pager with synthetic swipes, once logged out and once logged in, and
 * checks which activity opens after the last page. swipeThrough walks the pages and asserts the
 * index after each swipe; swipeLeft builds each gesture from touch events and then plays out the
 * settle animation on the main looper.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.NewLoginActivity;
import com.brirenix.activity.SplashActivity;
import com.brirenix.view.SplashViewPager;
import com.ralmeza.brirenix.R;

import org.junit.Test;

/** The guide pages swipe to the last page, then go on to login, or to main when logged in. */
public class GuideTest extends AppTest {

    @Test
    public void guideSwipesToLastPageThenLoginOrMain() throws Exception {
        assertEquals(NewLoginActivity.class.getName(), swipeThrough(false));
        assertEquals(BabyMainActivity.class.getName(), swipeThrough(true));
    }

    private String swipeThrough(boolean loggedIn) throws Exception {
        SplashActivity guide = start(SplashActivity.class, new Intent().putExtra("login", loggedIn));
        SplashViewPager pager = (SplashViewPager) guide.findViewById(R.id.splash_viewpager);
        // With N pages this makes N-1 swipes and expects indexes 1 to N-1, so three pages give 1
        // then 2.
        for (int page = 1; page < pager.getAdapter().getCount(); page++) {
            swipeLeft(pager);
            assertEquals(page, pager.getCurrentItem());
        }
        // The extra swipe past the final page makes the guide start the next activity, whose class
        // name is returned.
        swipeLeft(pager);
        return nextStarted(guide).getComponent().getClassName();
    }

    private static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        // The drag runs along the vertical middle from 90% to 10% of the width, so a 1000 px view
        // goes from x 900 to x 100.
        float y = v.getHeight() / 2f, from = v.getWidth() * 0.9f, to = v.getWidth() * 0.1f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        // no frames are drawn here: run the pager's settle animation as drawing would
        for (int i = 0; i < 50; i++) {
            // Fifty 20 ms steps advance one second of looper time, with computeScroll applied
            // after each step.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            v.computeScroll();
        }
    }
}
