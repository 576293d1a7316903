/*
 * Stand-in for XListView (me.maxwin.view.XListView), a ListView with pull-to-refresh and
 * load-more. Its header and footer are built in code. Pulling the list down at its top past the
 * header's height and letting go calls onRefresh; the header then shows until stopRefresh().
 * When load-more is enabled, a footer row shows at the end of the list; scrolling to it, or
 * tapping it, calls onLoadMore until stopLoadMore().
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    // A pull moves the header by the finger's distance divided by this.
    private static final float OFFSET_RATIO = 1.8f;
    private static final int HEADER_HEIGHT_DP = 60;
    private static final int FOOTER_HEIGHT_DP = 50;

    private static final String TEXT_PULL = "下拉刷新";
    private static final String TEXT_RELEASE = "松开刷新";
    private static final String TEXT_REFRESHING = "正在刷新...";
    private static final String TEXT_SUCCESS = "刷新成功";
    private static final String TEXT_MORE = "查看更多";
    private static final String TEXT_LOADING = "正在加载...";

    private IXListViewListener listener;
    private OnScrollListener scrollListener;

    // headerContainer's height is the visible part of the header.
    private LinearLayout headerContainer;
    private TextView headerText;
    private int headerHeight;
    private boolean pullRefreshing;

    private LinearLayout footerView;
    private TextView footerText;
    private boolean footerAdded;
    private boolean pullLoadEnable;
    private boolean pullLoading;

    private float lastY = -1;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        headerHeight = (int) (HEADER_HEIGHT_DP * density);

        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setText(TEXT_PULL);
        headerContainer = new LinearLayout(context);
        headerContainer.setGravity(Gravity.BOTTOM);
        headerContainer.addView(headerText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
        LinearLayout headerView = new LinearLayout(context);
        headerView.addView(headerContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerView, null, false);

        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerText.setText(TEXT_MORE);
        footerText.setVisibility(View.GONE);
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footerView = new LinearLayout(context);
        footerView.addView(footerText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (FOOTER_HEIGHT_DP * density)));

        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in once, before the first adapter, so it stays the first footer.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    public void setXListViewListener(IXListViewListener l) {
        listener = l;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        pullLoading = false;
        footerText.setText(TEXT_MORE);
        footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts a refresh as if the user had pulled: shows the header and calls onRefresh. Does
     * nothing while a refresh runs.
     */
    public void refresh() {
        if (pullRefreshing) {
            return;
        }
        setSelection(0);
        startRefresh();
    }

    public void refreshSuccess() {
        headerText.setText(TEXT_SUCCESS);
    }

    /**
     * Shows msg in the header until stopRefresh().
     */
    public void refreshFail(String msg) {
        headerText.setText(msg);
    }

    public void stopRefresh() {
        if (pullRefreshing) {
            pullRefreshing = false;
            headerText.setText(TEXT_PULL);
            setHeaderVisibleHeight(0);
        }
    }

    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            footerText.setText(TEXT_MORE);
        }
    }

    /**
     * Puts the header back where the refresh state wants it, e.g. after a pull was left half way.
     */
    public void resetPullRefreshPosition() {
        setHeaderVisibleHeight(pullRefreshing ? headerHeight : 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (getFirstVisiblePosition() == 0 && (headerVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RATIO);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && !pullRefreshing
                            && headerVisibleHeight() > headerHeight) {
                        startRefresh();
                    }
                    resetPullRefreshPosition();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scroll that comes to rest with the footer rows on screen asks for more.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - getFooterViewsCount()) {
            startLoadMore();
        }
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void updateHeaderHeight(float delta) {
        setHeaderVisibleHeight((int) (headerVisibleHeight() + delta));
        if (!pullRefreshing) {
            headerText.setText(headerVisibleHeight() > headerHeight ? TEXT_RELEASE : TEXT_PULL);
        }
        setSelection(0);
    }

    private void startRefresh() {
        pullRefreshing = true;
        headerText.setText(TEXT_REFRESHING);
        setHeaderVisibleHeight(headerHeight);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!pullLoadEnable || pullLoading) {
            return;
        }
        pullLoading = true;
        footerText.setText(TEXT_LOADING);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private int headerVisibleHeight() {
        return headerContainer.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        lp.height = Math.max(0, height);
        headerContainer.setLayoutParams(lp);
    }
}
