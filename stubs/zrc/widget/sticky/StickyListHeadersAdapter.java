/*
 * Stand-in for zrc's sticky-header adapter (zrc.widget.sticky.StickyListHeadersAdapter): items
 * with the same header id form a group under one header view.
 */
package zrc.widget.sticky;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    long getHeaderId(int position);
}
