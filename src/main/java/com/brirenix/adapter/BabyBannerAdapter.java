/*
 * Builds the entries of a baby picker: one per baby in babyList, plus a trailing entry that opens
 * CreateBabyPopupActivity to add a baby. Each getView call inflates a new view and tints the baby
 * matching MyApplication.getBabyId() as selected. The other babies show at most one badge, a
 * new-baby icon or a red message dot. Taps on a baby go to the OnItemClick passed in.
 */
package com.brirenix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.CreateBabyPopupActivity;
import com.brirenix.bean.Baby;
import com.brirenix.bitmap.BitmapGetter;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;

public class BabyBannerAdapter implements CommonAdapter {
    private Activity context;

    public interface OnItemClick {
        void onItemClick(Baby baby);
    }

    private OnItemClick onItemClick;

    private ArrayList<Baby> babyList;

    public BabyBannerAdapter(Activity context, ArrayList<Baby> babyList, OnItemClick onItemClick) {
        this.context = context;
        this.babyList = babyList;
        this.onItemClick = onItemClick;
    }

    @Override
    public View getView(int position) {
        View view = View.inflate(context, R.layout.baby_pop_babies_list_item, null);

        ImageView headIV = (ImageView) view.findViewById(R.id.head_iv);
        TextView nameTV = (TextView) view.findViewById(R.id.name_tv);
        View selectV = view.findViewById(R.id.select_v);
        View redV = view.findViewById(R.id.red_dot_v);
        View newBabyIconV = view.findViewById(R.id.new_baby_icon);
        final Baby baby;
        // Positions past the last baby, which getCount allows exactly once, show the add-baby
        // entry.
        if (position < babyList.size()) {
            baby = babyList.get(position);
            if (baby.gender == Baby.SEX_BOY) {
                headIV.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.baby_boy));
            } else {
                headIV.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.baby_girl));
            }
            nameTV.setText(baby.name);
            // The current baby gets a bar and text in rgb(255, 93, 108); every other baby gets a
            // transparent bar and gray text.
            if(baby.id == MyApplication.getBabyId()){
                selectV.setBackgroundColor(android.graphics.Color.rgb(255, 93, 108));
                nameTV.setTextColor(Color.rgb(255,93,108));
            } else {
                selectV.setBackgroundColor(Color.TRANSPARENT);
                nameTV.setTextColor(android.graphics.Color.rgb(102,102,102));
            }
            // The new-baby icon wins over the red dot: status 1 shows the icon even when messages
            // are waiting, and the current baby shows neither.
            if (baby.status == 1 && baby.id != MyApplication.getBabyId()) {
                newBabyIconV.setVisibility(View.VISIBLE);
                setVisibility(redV, View.GONE);
            } else if(baby.msgNum > 0 && baby.id != MyApplication.getBabyId()){
                newBabyIconV.setVisibility(View.GONE);
                setVisibility(redV, View.VISIBLE);
            } else {
                newBabyIconV.setVisibility(View.GONE);
                setVisibility(redV, View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClick != null)
                        onItemClick.onItemClick(baby);
                }
            });
        } else {
            headIV.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.baby_add_baby));
            selectV.setBackgroundColor(Color.TRANSPARENT);
            nameTV.setText("添加宝宝");
            setVisibility(redV, View.GONE);
            newBabyIconV.setVisibility(View.GONE);
            nameTV.setTextColor(android.graphics.Color.rgb(102,102,102));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CreateBabyPopupActivity.class);
                    intent.putExtra("add_baby", true);
                    // Started for a result with request code 6184, so the result arrives in this
                    // Activity's onActivityResult under that code.
                    context.startActivityForResult(intent, 6184);
                }
            });
        }
        return view;
    }

    @Override
    public int getCount() {
        // One more than the number of babies, for the add-baby entry.
        return babyList.size() + 1;
    }

    //设置控件显示方式
    private void setVisibility(View view, int visibility){
        // Changes the visibility only when it differs from the current value.
        if(view.getVisibility() != visibility)
            view.setVisibility(visibility);
    }
}
