/*
 * Builds the show animation for one menu item: the item slides from an offset based on the home
 * button's margins back to its own layout position while fading from transparent to opaque. The
 * constructor stores the duration and home params, then calls addEnlargeAnimation. That method
 * reads the view's tag, which must be a number, and its RelativeLayout margins. The view is made
 * visible as soon as the animation is built.
 */
package com.brirenix.pathmenu;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class EnlargeAnimation extends ZoomAnimation {
    private int duration;
    public EnlargeAnimation(int duration,View view,RelativeLayout.LayoutParams homeParams) {
        super(Direction.SHOW,duration,view);
        this.duration = duration;
        // Must be set before addEnlargeAnimation runs, since that method reads it.
        this.homeParams = homeParams;
        this.addEnlargeAnimation(view);
    }
    
    RelativeLayout.LayoutParams homeParams ;
    @Override
    protected void addShrinkAnimation(View view) {
    }

    @Override
    protected void addEnlargeAnimation(View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
        int fromDeltaX =0;
        int fromDeltaY =0;
        // A tag outside 0 to 3 leaves both deltas at zero, so the start offset is just the home
        // margins.
        switch (Integer.valueOf(view.getTag().toString())) {
            case 0:
                fromDeltaX = -params.leftMargin;
                fromDeltaY = params.bottomMargin;
                break;
            case 1:
                fromDeltaX = -params.leftMargin;
                fromDeltaY = -params.topMargin;
                break;
            case 2:
                fromDeltaX = params.rightMargin;
                fromDeltaY = -params.topMargin;
                break;
            case 3:
                fromDeltaX = params.leftMargin ;
                fromDeltaY = params.topMargin ;
                break;
            default:
                break;
        }
        // Example: home leftMargin 100 and tag 1 with leftMargin 40 give fromDeltaX -40, so the
        // item starts 140 px right of its place and ends at 0.
        TranslateAnimation translate = new TranslateAnimation(homeParams.leftMargin - fromDeltaX, 0,  homeParams.topMargin - fromDeltaY, 0);
        this.addAnimation(translate);
        this.addAnimation(new AlphaAnimation(0f, 1f));
        // Keeps the final, fully visible position after the animation ends.
        this.setFillAfter(true);
        this.setDuration(duration);
        view.setVisibility(View.VISIBLE);
    }

}
