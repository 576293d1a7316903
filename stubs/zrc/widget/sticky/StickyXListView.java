/*
 * Stand-in for zrc's StickyXListView (zrc.widget.sticky.StickyXListView): an XListView that
 * shows the headers of a StickyListHeadersAdapter. Each list row is a wrapper whose first child is
 * the adapter's item view; the first item of each header group also gets its header, drawn above
 * the item. Headers scroll with the list (they are not pinned at the top).
 */
package zrc.widget.sticky;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;

import me.maxwin.view.XListView;

public class StickyXListView extends XListView {

    public StickyXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof StickyListHeadersAdapter) {
            adapter = new HeaderAdapter((StickyListHeadersAdapter) adapter);
        }
        super.setAdapter(adapter);
    }

    private static class HeaderAdapter implements ListAdapter {

        private final StickyListHeadersAdapter inner;

        HeaderAdapter(StickyListHeadersAdapter inner) {
            this.inner = inner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WrapperView wrapper = convertView instanceof WrapperView
                    ? (WrapperView) convertView : new WrapperView(parent.getContext());
            wrapper.setItem(inner.getView(position, wrapper.item, parent));
            if (position == 0 || inner.getHeaderId(position) != inner.getHeaderId(position - 1)) {
                wrapper.setHeader(inner.getHeaderView(position, wrapper.header, wrapper));
            } else {
                wrapper.setHeader(null);
            }
            return wrapper;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return inner.isEmpty();
        }
    }

    /**
     * A list row: the item view at index 0 and, when shown, the header at index 1, laid out
     * above the item. A hidden header is kept (GONE) for reuse.
     */
    private static class WrapperView extends ViewGroup {

        View item;
        View header;

        WrapperView(Context context) {
            super(context);
        }

        void setItem(View v) {
            if (v == item) {
                return;
            }
            if (item != null) {
                removeView(item);
            }
            item = v;
            detach(v);
            addView(v, 0);
        }

        void setHeader(View h) {
            if (h == null) {
                if (header != null) {
                    header.setVisibility(GONE);
                }
                return;
            }
            if (h != header) {
                if (header != null) {
                    removeView(header);
                }
                header = h;
                detach(h);
                addView(h);
            }
            h.setVisibility(VISIBLE);
        }

        private static void detach(View v) {
            ViewParent parent = v.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(v);
            }
        }

        private boolean headerShown() {
            return header != null && header.getVisibility() != GONE;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int height = 0;
            if (headerShown()) {
                header.measure(childWidthSpec, heightSpec(header));
                height += header.getMeasuredHeight();
            }
            item.measure(childWidthSpec, heightSpec(item));
            height += item.getMeasuredHeight();
            setMeasuredDimension(width, height);
        }

        private static int heightSpec(View v) {
            LayoutParams lp = v.getLayoutParams();
            return lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int top = 0;
            if (headerShown()) {
                header.layout(0, 0, width, header.getMeasuredHeight());
                top = header.getMeasuredHeight();
            }
            item.layout(0, top, width, top + item.getMeasuredHeight());
        }
    }
}
