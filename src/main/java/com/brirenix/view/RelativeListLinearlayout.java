package com.brirenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical list of relative rows on the family page; rows are added with addView.
 */
public class RelativeListLinearlayout extends LinearLayout {

	public RelativeListLinearlayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public RelativeListLinearlayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}
}
