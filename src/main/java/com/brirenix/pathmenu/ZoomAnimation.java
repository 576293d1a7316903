/*
 * Base for the menu item animations: an AnimationSet that records whether it shows or hides a
 * view. Each subclass implements one of the two hooks and calls it from its constructor.
 */
package com.brirenix.pathmenu;

import android.view.View;
import android.view.animation.AnimationSet;

public abstract class ZoomAnimation extends AnimationSet{

    public Direction direction;

    public ZoomAnimation(Direction direction, long  durationMillis, View view){
        // true makes the child animations share this set's interpolator.
        super(true);
        this.direction = direction;
        setDuration(durationMillis);
    }

    protected abstract void addShrinkAnimation(View view);

    protected abstract void addEnlargeAnimation(View view);

    public enum Direction {
        /**
         * HIDE refers to shrink，SHOW refers to enlarge
         */
        HIDE, SHOW;
    }
}
