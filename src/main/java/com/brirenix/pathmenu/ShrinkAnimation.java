/*
 * Builds the hide animation for one menu item, the reverse of the enlarge case. The item moves
 * from its own position to an offset worked out from the home margins and its tag while fading
 * out. fillAfter is false, so the transform is dropped when the animation ends. The view is set to
 * GONE as soon as the animation is built.
 */
package com.brirenix.pathmenu;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class ShrinkAnimation extends ZoomAnimation {

    private int duration;
    public ShrinkAnimation(int duration,View view,RelativeLayout.LayoutParams homeParams) {
        super(Direction.HIDE,duration,view);
        this.duration = duration;
        this.homeParams = homeParams;
        // homeParams is assigned first because addShrinkAnimation reads it.
        this.addShrinkAnimation(view);
    }

    RelativeLayout.LayoutParams homeParams ;

    @Override
    protected void addShrinkAnimation(View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
        int fromDeltaX =0;
        int fromDeltaY =0;
        // The tag must parse as an integer. Values other than 0 to 3 leave both deltas at zero.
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
        // Example: home topMargin 200 and tag 0 with bottomMargin 30 give fromDeltaY 30, so the
        // item ends 170 px below its own position.
        TranslateAnimation translate = new TranslateAnimation(0, homeParams.leftMargin - fromDeltaX, 0,  homeParams.topMargin - fromDeltaY);
        this.addAnimation(translate);
        this.addAnimation(new AlphaAnimation(1f, 0));
        this.setFillAfter(false);
        this.setDuration(duration);
        view.setVisibility(View.GONE);
    }

    @Override
    protected void addEnlargeAnimation(View view) {
    }
}
