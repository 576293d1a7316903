/*
 * Fills each row of the country code list from a shared layout, reusing row views through a holder
 * that keeps the two text views of a row.
 */
package com.brirenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirenix.bean.CountryCode;
import com.ralmeza.brirenix.R;

import java.util.List;

/**
 * Rows of the country code picker: the Chinese country name and its calling code ("+86"). A null
 * list shows no rows.
 */
public class CountryCodeAdapter extends BaseAdapter {
    private Context context;
    private List<CountryCode> codeList;

    public CountryCodeAdapter(Context context, List<CountryCode> codeList) {
        this.context = context;
        this.codeList = codeList;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getItem and getView are not called for it.
        return codeList == null ? 0 : codeList.size();
    }

    @Override
    public Object getItem(int position) {
        // Called only for positions below getCount, which stay inside the list.
        return codeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, since CountryCode carries none here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its text views are looked up once, then stored in its tag.
        // Recycled rows get their holder back from the tag, so findViewById runs only for new
        // rows.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.country_code_item, null);
            holder = new ViewHolder();
            holder.nameTV = (TextView) convertView.findViewById(R.id.country_name_tv);
            holder.codeTV = (TextView) convertView.findViewById(R.id.country_code_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CountryCode countryCode = codeList.get(position);
        holder.nameTV.setText(countryCode.country_name_cn);
        holder.codeTV.setText(countryCode.country_code);
        return convertView;
    }

    /**
     * Inner class, so each holder keeps a reference to its adapter.
     */
    class ViewHolder {
        public TextView nameTV;
        public TextView codeTV;
    }
}
