/*
 * Shows a grid of local photos for multi-selection, where the selection state itself lives in an
 * OnSelectListener supplied by the caller. Binding shows a cached thumbnail or a loading image
 * while PhotoThumbLoader fetches one through the main-thread Handler. It also paints each item's
 * select icon from the listener's answer. Every holder ever created is kept so refreshSelect can
 * repaint all select icons after the caller changes the selection outside the grid. Call
 * setOnSelectListener before items are shown; without it nothing reads as selected and taps do
 * nothing.
 */
package com.brirenix.musicstory.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brirenix.MyApplication;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.ralmeza.brirenix.R;
import com.altezo.bean.PhotoInfo;

import java.util.ArrayList;
import java.util.List;

public class SystemImgMultiSelectAdapter extends RecyclerView.Adapter<SystemImgMultiSelectAdapter.MyHolder>{

    private List<PhotoInfo> photoInfoList;
    private Context context;
    private PhotoThumbLoader thumbLoader;
    private Handler handler; 
    private Bitmap loadingBitmap;
    private OnSelectListener onSelectListener;
    /**
     * Holds every holder created by onCreateViewHolder, including those currently off screen, so
     * refreshSelect can reach all of them without a full rebind.
     */
    private ArrayList<MyHolder> holderList = new ArrayList<SystemImgMultiSelectAdapter.MyHolder>();

    public SystemImgMultiSelectAdapter(Context context, List<PhotoInfo> photoInfoList) {
        this.photoInfoList = photoInfoList;
        this.context = context;
        thumbLoader = new PhotoThumbLoader();
        handler = new Handler();
        // Built once and shared by every item whose thumbnail is not yet cached.
        loadingBitmap = CommonBitmapUtil.getScaleBitmap(context, R.drawable.loading_icon_1, 200);
    }
    
    public void setOnSelectListener(OnSelectListener onSelectListener){
        this.onSelectListener = onSelectListener;
    }
    
    /**
     * Without a listener, every path reads as unselected.
     */
    private boolean isSelect(String path){
        if(onSelectListener == null){
            return false;
        }
        return onSelectListener.isSelect(path);
    }
    

    /**
     * Replaces the list reference and redraws everything; getItemCount reads the new list, and a
     * null list counts as zero items.
     */
    public void notifyData(List<PhotoInfo> photoInfoList){
        this.photoInfoList = photoInfoList;
        notifyDataSetChanged();
    }
    
    /**
     * Only the select icons change here; thumbnails and click handlers keep what the last bind
     * set.
     */
    public void refreshSelect(){
        int count = holderList.size();
        for(int i=0; i<count; i++){
            MyHolder holder = holderList.get(i);
            // Skips holders never bound (position -1) and holders whose stored position lies
            // beyond a list that has since shrunk.
            if(holder.position >= 0 && holder.position < getItemCount()){
                holder.selectImage.setImageBitmap(BitmapGetter.getResourceBitmap(context, isSelect(photoInfoList.get(holder.position).path_absolute) ? R.drawable.baby_photo_selected : R.drawable.baby_photo_unselect));
            }
        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_photo_multi_select, null);
        MyHolder holder = new MyHolder(view);
        // Registering here rather than in bind adds each holder exactly once, since holders are
        // reused across positions.
        holderList.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        // Stored so refreshSelect can map this holder back to its photo later.
        holder.position = position;
        if(position < photoInfoList.size()){
            PhotoInfo photoInfo = photoInfoList.get(position);
            final String tag = "" + photoInfo.path_absolute;
            holder.imageView.setTag(tag);
            holder.imageView.setTag(photoInfo.path_absolute);
            // A usable cached bitmap is shown at once; otherwise the loading image shows until the
            // loader delivers the thumbnail.
            Bitmap bitmap = thumbLoader.getLocalCache(photoInfo.path_absolute);
            if(CommonBitmapUtil.isUsable(bitmap)){
                holder.imageView.setImageBitmap(bitmap);
            } else{
                holder.imageView.setImageBitmap(loadingBitmap);
                // The view's tag was just set to this photo's path, the same value passed here as
                // the tag argument.
                thumbLoader.loadLocalImage(photoInfo.path_absolute, null, holder.imageView, tag, handler);
            }
            
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(onSelectListener != null){
                        // Reports the position captured when this holder was bound, not the
                        // holder's current adapter position.
                        onSelectListener.onScanImg(position);
                    }
                }
            });
            
            holder.selectImage.setImageBitmap(BitmapGetter.getResourceBitmap(context, isSelect(tag) ? R.drawable.baby_photo_selected : R.drawable.baby_photo_unselect));
            holder.selectImage.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(onSelectListener == null){
                        return;
                    }
                    
                    // The listener is asked again at tap time, so selections changed elsewhere
                    // since binding are respected.
                    if(onSelectListener.isSelect(tag)){
                        onSelectListener.unSelect(tag);
                        holder.selectImage.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.baby_photo_unselect));
                    } else{
                        onSelectListener.select(tag);
                        // Selection is re-queried after select(), so if the listener declines to
                        // add the path the icon stays unselected.
                        holder.selectImage.setImageBitmap(BitmapGetter.getResourceBitmap(context, isSelect(tag) ? R.drawable.baby_photo_selected :R.drawable.baby_photo_unselect));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return photoInfoList==null ? 0 : photoInfoList.size();
    }
    
    class MyHolder extends RecyclerView.ViewHolder{
        private ImageView imageView;
        private ImageView selectImage;
        /**
         * Stays -1 until the first bind; refreshSelect ignores holders at -1.
         */
        int position = -1;
        private RelativeLayout containerRL;

        public MyHolder(View itemView) {
            super(itemView);
            
            containerRL = (RelativeLayout)itemView.findViewById(R.id.container_rl);
            imageView = (ImageView)itemView.findViewById(R.id.imageview);
            selectImage = (ImageView)itemView.findViewById(R.id.select_iv);
            imageView.setTag("");
            // The cell is a square a quarter of the screen wide, minus a small gap; on a
            // 1080-pixel-wide screen that is 270 - 3 = 267 pixels.
            int rlHW = MyApplication.getScreenWidth() / 4 - MyApplication.getScreenWidth()/360;
            // The cast requires the container's parent in item_photo_multi_select to be a
            // LinearLayout, or construction throws.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) containerRL.getLayoutParams();
            lp.width = rlHW;
            lp.height = rlHW;
            containerRL.setLayoutParams(lp);
        }
    }

    /**
     * The caller owns the set of selected paths; the adapter only reads it through isSelect and
     * asks for changes through select and unSelect.
     */
    public static interface OnSelectListener{
        boolean isSelect(String path);
        void select(String path);
        void unSelect(String path);
        void onScanImg(int position);
    }
}
