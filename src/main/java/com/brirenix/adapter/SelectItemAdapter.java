/*
 * Shows a list of strings in which only the row at mSelectedItemIndex shows the selected marker.
 * The index is a public field that the caller sets through the constructor or directly; rows
 * redraw from it on the next getView.
 */
package com.brirenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmeza.brirenix.R;

import java.util.List;

public class SelectItemAdapter extends BaseAdapter {
    /**
     * Only relaTV and enterIv are filled in getView; the other fields stay null.
     */
    class ViewHolder {
        public TextView relaTV;
        public TextView statusTV;
        public TextView invateTV;
        public ImageView enterIv;
    }

    private Context context;
    private List<String> relaList;
    /**
     * An index outside 0 to count-1, such as -1, marks no row.
     */
    public int mSelectedItemIndex = 0;

    public SelectItemAdapter(Context ctx, List<String> list, int selectedIndex) {
        this.context = ctx;
        this.relaList = list;
        this.mSelectedItemIndex = selectedIndex;
    }

    class RelaItemInfo {
        public String remark;
        public boolean status;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return relaList == null ? 0 : relaList.size();
    }

    @Override
    public Object getItem(int position) {
        return relaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;
        ViewHolder viewHolder;
        // Text and the selected marker are set for every row, inflated or recycled.
        if (null == rootView) {
            rootView = View.inflate(context, R.layout.custom_select_item, null);
            viewHolder = new ViewHolder();
            viewHolder.relaTV = (TextView) rootView
                    .findViewById(R.id.item_name_tv);
            viewHolder.enterIv = (ImageView) rootView
                    .findViewById(R.id.selected_iv);
            rootView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rootView.getTag();
        }
        viewHolder.relaTV.setText(relaList.get(position));
        // Comparing with the current position hides the marker again on recycled rows.
        if(position == mSelectedItemIndex){
            viewHolder.enterIv.setVisibility(View.VISIBLE);
        } else {
            viewHolder.enterIv.setVisibility(View.GONE);
        }
        return rootView;
    }

}
