/*
 * Shows a grid of album photos, identified by id, with a select mark on each cell. Thumbnails come
 * from the PhotoThumbLoader cache, or load in the background behind a placeholder icon. The
 * adapter holds no selection of its own: it asks OnSelectListener whether an id is picked and
 * forwards taps. A tap on the mark goes to select or unSelect, and a tap on the image goes to
 * onScanImg. Every holder it creates is kept in holderList, so refreshSelect can redraw the marks
 * of live cells without a full rebind.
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

import java.util.ArrayList;
import java.util.List;

public class AlbumPhotoMultiSelectAdapter extends RecyclerView.Adapter<AlbumPhotoMultiSelectAdapter.MyHolder>{
    
    /**
     * Private copy of the caller's list. It changes only through notifyData.
     */
    private List<Long> photoIdList;
    private Context context;
    private OnSelectListener onSelectListener;
    /**
     * Holders are only added, one per onCreateViewHolder, so this lists every cell view
     * RecyclerView has made.
     */
    private ArrayList<MyHolder> holderList = new ArrayList<AlbumPhotoMultiSelectAdapter.MyHolder>();
    /******** 缩略图加载器 ************/
    private PhotoThumbLoader thumbLoader;
    private Handler handler;
    private Bitmap loadingIcon ;

    public AlbumPhotoMultiSelectAdapter(Context context, ArrayList<Long> photoIdList) {
        // Cloning gives a shallow copy, so later changes to the caller's list are not seen until
        // notifyData passes a new one.
        this.photoIdList = (List<Long>) photoIdList.clone();
        this.context = context;
        /****************** 缩略图加载 *****************/
        thumbLoader = new PhotoThumbLoader();
        handler = new Handler();
        loadingIcon = BitmapGetter.getResourceBitmap(context, R.drawable.baby_default_icon, 200);
    }
    
    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }
    
    /**
     * 通知数据变动
     * @param photoIdList
     */
    public void notifyData(ArrayList<Long> photoIdList) {
        this.photoIdList = (List<Long>) photoIdList.clone();
        notifyDataSetChanged();
    }
    
    private boolean isSelect(long photoId) {
        // Without a listener, every photo counts as unpicked.
        return onSelectListener == null ? false : onSelectListener.isSelect(photoId);
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = View.inflate(context, R.layout.item_photo_multi_select, null);
        MyHolder holder = new MyHolder(view);
        holderList.add(holder);
        return holder;
    }
    
    public interface OnSelectListener {
        boolean isSelect(long photoId);
        void select(long photoId, int position);
        void unSelect(long photoId);
        void onScanImg(int position);
    }

    public void refreshSelect() {
        int count = holderList.size();
        for (int i = 0; i < count; i++) {
            MyHolder holder = holderList.get(i);
            // Skips holders never bound, whose position is still -1. Also skips holders whose last
            // position lies past the end of a list shortened by notifyData.
            if (holder.position >= 0 && holder.position < getItemCount()) {
                holder.selectImage.setImageBitmap(
                        BitmapGetter.getResourceBitmap(context, 
                                isSelect(photoIdList.get(holder.position)) ? R.drawable.baby_photo_selected :
                                    R.drawable.baby_photo_unselect));
            }
        }
    }

    @Override
    public void onBindViewHolder(final MyHolder myHolder, final int position) {
        // Stores the position for refreshSelect. The click listeners below capture this same
        // position and id.
        myHolder.position = position;
        final long photoId = photoIdList.get(position);
        String tag = "" + photoId;
        // The id string is set as the view's tag before the cache check, and is passed to
        // loadPhoto together with the view.
        myHolder.imageView.setTag(tag);
        Bitmap bitmap = thumbLoader.getPhotoCache(photoId);
        if (CommonBitmapUtil.isUsable(bitmap)) {
            myHolder.imageView.setImageBitmap(bitmap);
        } else {
            myHolder.imageView.setImageBitmap(loadingIcon);
            thumbLoader.loadPhoto(photoId, myHolder.imageView, tag, false, handler);
        }
        myHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSelectListener != null) {
                    onSelectListener.onScanImg(position);
                }
            }
        });
        myHolder.selectImage.setImageBitmap(BitmapGetter.getResourceBitmap(context, 
                isSelect(photoId) ? R.drawable.baby_photo_selected :
                    R.drawable.baby_photo_unselect));
        
        myHolder.selectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSelectListener != null) {
                    if (onSelectListener.isSelect(photoId)) {
                        onSelectListener.unSelect(photoId);
                        myHolder.selectImage.setImageBitmap(
                                BitmapGetter.getResourceBitmap(context, 
                                        R.drawable.baby_photo_unselect));
                    } else {
                        // After select, the mark is drawn from isSelect rather than assumed
                        // picked, so a listener that declines the pick leaves the unpicked mark.
                        onSelectListener.select(photoId, position);
                        myHolder.selectImage.setImageBitmap(
                                BitmapGetter.getResourceBitmap(context, 
                                        isSelect(photoId) ? R.drawable.baby_photo_selected :
                                            R.drawable.baby_photo_unselect));
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return photoIdList == null ? 0 : photoIdList.size();
    }
    
    class MyHolder extends RecyclerView.ViewHolder {
        
        private RelativeLayout containerRL;
        private ImageView      imageView;
        private ImageView      selectImage;
        /**
         * Starts at -1 so refreshSelect can tell a holder that has never been bound.
         */
        int                    position = -1;

        public MyHolder(View itemView) {
            super(itemView);
            
            containerRL = (RelativeLayout) itemView.findViewById(R.id.container_rl);
            imageView = (ImageView)  itemView.findViewById(R.id.imageview);
            selectImage = (ImageView) itemView.findViewById(R.id.select_iv);
            
            imageView.setTag("");
            
            // Makes each cell square: a quarter of the screen width minus width/360. On a
            // 1080-pixel screen that is 270 - 3 = 267 pixels per side.
            int width = MyApplication.getScreenWidth() / 4 - 
                    MyApplication.getScreenWidth() / 360;
            // The cast requires container_rl to sit inside a LinearLayout in
            // item_photo_multi_select.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) containerRL.getLayoutParams();
            params.width = width;
            params.height = width;
            containerRL.setLayoutParams(params);
        }
    }
}
