/*
 * Builds a horizontally scrolling row with one child view per adapter position, all inside a
 * single horizontal LinearLayout, with optional blank spacer views at both ends. Only setAdapter
 * triggers the rebuild, so setHorizonPadding affects only rows built by a later setAdapter call.
 */
package com.brirenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.brirenix.adapter.CommonAdapter;

public class ScrollableListView extends HorizontalScrollView {
    /**
     * This is the only direct child, as HorizontalScrollView requires; every tab and spacer goes
     * into it.
     */
    private final LinearLayout mContainer;
    private CommonAdapter mAdapter = null;
    private int horizonPadding = 0;

    public ScrollableListView(Context context) {
        this(context, null);
    }

    public ScrollableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);

        mContainer = new LinearLayout(context);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mContainer.setLayoutParams(containerLayoutParams);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mContainer);
    }

    public void setAdapter(CommonAdapter adapter) {
        mAdapter = adapter;
        if (mAdapter != null) {
            initTabs();
        }
    }

    private void initTabs() {
        // The rebuild first clears earlier tabs and spacers, so calling setAdapter again replaces
        // the row instead of appending to it.
        mContainer.removeAllViews();
        if (mAdapter != null) {
            addPaddingView();
            // A count of zero leaves only the spacers, if any.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View tab = this.mAdapter.getView(i);
                mContainer.addView(tab);
            }
            addPaddingView();
        }
    }
    
    private void addPaddingView() {
        // A padding of zero or less adds no spacer, so the tabs start flush at both edges.
        if (horizonPadding > 0) {
            View view = new View(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(horizonPadding, LinearLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams);
            mContainer.addView(view);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    public void setHorizonPadding(int horizonPadding) {
        this.horizonPadding = horizonPadding;
    }
}
