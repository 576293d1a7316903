/*
 * Lists family relations with two row kinds: index rows that show a baby's name, and normal rows
 * with a relation label, a tip line and a confirm bar that can be expanded. At most one bar is
 * open, recorded as the (currentBabyId, currentUserId) pair. getView sizes each bar from that
 * pair, so recycled rows come out right. A tap on a row's content runs startAminator, which
 * animates the visible rows directly and then updates the pair. The confirm button passes the ids
 * and the label to ConfirmBtnCallback.
 */
package com.brirenix.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.bean.BabyRelation;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.common.RelationType;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;

public class OtherFamilyMemberAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<BabyRelation> babyRelations;
    private Handler handler = new Handler();
    private String confirmString;
    private ListView listView;
    private final int Item_Normal = 0;
    private final int Item_Index = 1;
    /**
     * Full height of an expanded confirm bar, read once from a dimension resource.
     */
    private int confirmHeight = 0;
    /**
     * Together with currentUserId, this identifies the open row; 0 and 0 mean none is open.
     */
    private int currentBabyId;
    private int currentUserId;
    private ConfirmBtnCallback callback;
    
    public void setCallback(ConfirmBtnCallback callback) {
        this.callback = callback;
    }
 
    public OtherFamilyMemberAdapter(Context context, ArrayList<BabyRelation> babyRelations, String confirmString, ListView listView) {
        this.context = context;
        this.babyRelations = babyRelations;
        this.confirmString = confirmString;
        this.listView = listView;
        confirmHeight = context.getResources().getDimensionPixelOffset(R.dimen.other_family_item_confirm_height);
    }

    @Override
    public int getCount() {
        return babyRelations.size();
    }
    @Override
    public int getItemViewType(int position){
        // Declaring 2 view types ensures convertView is always of the same kind as the row being
        // bound.
        return (babyRelations.get(position).isIndex) ? Item_Index : Item_Normal;
    }
    @Override
    public int getViewTypeCount(){
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the BabyRelation.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BabyRelation babyRelation = babyRelations.get(position);
        int itemType = babyRelation.isIndex ? Item_Index : Item_Normal;
        View rootView = convertView;
        ViewHolder viewHolder;
        if (null == rootView) {
            viewHolder = new ViewHolder();
        
            if( itemType == Item_Index ) {
                rootView = View.inflate(context, R.layout.other_member_index, null);
                viewHolder.isIndex = true;
                viewHolder.indexTV = (TextView) rootView.findViewById(R.id.index_tv);
            } else {
                rootView = View.inflate(context, R.layout.other_member_normal, null);
                viewHolder.isIndex = false;
                viewHolder.nameTV = (TextView) rootView.findViewById(R.id.name_tv);
                viewHolder.mobileTV = (TextView) rootView.findViewById(R.id.mobile_tv);
                viewHolder.confirmLL = (LinearLayout) rootView.findViewById(R.id.confirm_ll);
                viewHolder.contentLL = (LinearLayout) rootView.findViewById(R.id.content_ll);
                viewHolder.confirmBtn = (Button) rootView.findViewById(R.id.confirm_btn);
                viewHolder.headIV = (ImageView) rootView.findViewById(R.id.head_iv);
                // The head image is set once, when the row is inflated, from a fixed drawable.
                viewHolder.headIV.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.aaaa));
            }
            rootView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rootView.getTag();
        }
        
        if( itemType == Item_Index ) {
            viewHolder.indexTV.setText(babyRelation.babyName);
        } else {
            // Storing the ids in the holder lets startAminator find this row among the list's
            // visible children.
            viewHolder.babyId = babyRelation.babyId;
            viewHolder.userId = babyRelation.userId;
            String remark = babyRelation.remark;
            // The label falls back from the custom remark to the name of relationType, then to a
            // fixed placeholder.
            if (StringUtil.isEmpty(remark)) {
                remark = RelationType.getRelation(babyRelation.relationType);
                if (StringUtil.isEmpty(remark)) {
                    remark = "（未知亲友）";
                }
            }
            viewHolder.nameTV.setText(babyRelation.babyName + "的" + remark);
            
            final LinearLayout confirmLL = viewHolder.confirmLL;
            viewHolder.contentLL.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    int last = listView.getLastVisiblePosition();
                    // scroll so an expanding item near the bottom stays visible
                    if (position >= last - 1 && (currentBabyId != babyRelation.babyId || currentUserId != babyRelation.userId)) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                listView.smoothScrollBy(confirmHeight*2, 500);
                            }
                        }, 200);
                    }
                    startAminator(babyRelation.babyId, babyRelation.userId);
                }
            });
            
            LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) viewHolder.confirmLL.getLayoutParams();
            // The height is set on every bind, so a recycled view does not keep an earlier row's
            // animated height.
            params.height = (currentBabyId == viewHolder.babyId && currentUserId == viewHolder.userId) ? confirmHeight : 0;
            viewHolder.confirmLL.setLayoutParams(params);
            
            viewHolder.mobileTV.setText(babyRelation.getTip());
            viewHolder.confirmBtn.setText(confirmString);
            
            // The same label as nameTV, captured for the callback.
            final String call = babyRelation.babyName + "的" + remark;
            viewHolder.confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.callback(babyRelation.babyId, babyRelation.userId, call);
                    }
                }
            });
            
        }
        return rootView;
    }
    
    /**
     * Sets the view's layout height on each animation frame, moving linearly from start to end.
     */
    private void startHeightAnimator(final View view, int start, int end, int duration) {
        ValueAnimator va = ValueAnimator.ofInt(start, end);
        va.setDuration(duration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                int currentValue = (Integer) va.getAnimatedValue();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.height = currentValue;
                view.setLayoutParams(params);
            }
        });
        va.setInterpolator(new LinearInterpolator());
        va.start();
    }
    
    // Toggles the clicked item's confirm bar and collapses the previously open one.
    private void startAminator(int babyId, int userId) {
        // Tapping the row that is already open collapses it instead of opening it again.
        boolean isCurrent = babyId == currentBabyId && userId == currentUserId;
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // Covers the visible children plus one extra index; a child that does not exist comes back
        // null and is skipped.
        for (int i=0; i < last-first+2; i++) {
            try {
                View view = listView.getChildAt(i);
                if (view == null) continue;
                ViewHolder holder = (ViewHolder) view.getTag();
                // Index rows never set babyId or userId, so their zero ids make them skipped here.
                if (holder == null || holder.babyId <= 0 || holder.userId <= 0) continue;
                if (babyId == holder.babyId && userId == holder.userId) {
                    startHeightAnimator(holder.confirmLL, isCurrent ? confirmHeight : 0, isCurrent ? 0 : confirmHeight, 200);
                }
                // When a different row opens, the previously open row collapses at the same time.
                if (!isCurrent && currentBabyId == holder.babyId && currentUserId == holder.userId) {
                    startHeightAnimator(holder.confirmLL, confirmHeight, 0, 200);
                }
            } catch (Exception e) {

            }
        }
        // The pair is cleared after a collapse or set to the new row. Off-screen rows pick this up
        // through getView.
        currentBabyId = isCurrent ? 0 : babyId;
        currentUserId = isCurrent ? 0 : userId;
    }

    public interface ConfirmBtnCallback {
        void callback(int babyId, int userId, String tips);
    }
    
    class ViewHolder {
        public TextView indexTV;
        
        public boolean isIndex = false;
        public int babyId;
        public int userId;
        public LinearLayout contentLL;
        public LinearLayout confirmLL;
        
        public TextView nameTV;
        public TextView mobileTV;
        public Button confirmBtn;
        public ImageView headIV;
    }
}
