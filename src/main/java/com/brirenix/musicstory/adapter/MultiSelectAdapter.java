/*
 * Lists the images picked in a PhotoSelectModle, reading getSelectedList on every call, so the
 * caller must notify the adapter after changing the model. Each StoryImage is shown according to
 * its type: album images by photo id, system images by file path. Either kind comes from the
 * PhotoThumbLoader cache or loads in the background behind a placeholder. A tap on a cell's delete
 * icon hands that StoryImage to OnDeleteListener; the adapter removes nothing itself.
 */
package com.brirenix.musicstory.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.musicstory.bean.StoryImage;
import com.brirenix.musicstory.modle.PhotoSelectModle;
import com.ralmeza.brirenix.R;

public class MultiSelectAdapter extends RecyclerView.Adapter<MultiSelectAdapter.MyHolder> {
    
    private Context context;
    private PhotoSelectModle selectModle;
    private Handler handler;
    private PhotoThumbLoader thumbLoader;
    private Bitmap loadingIcon;
    
    private OnDeleteListener onDeleteListener;
    
    public MultiSelectAdapter(Context context, PhotoSelectModle selectModle) {
        this.context = context;
        this.selectModle = selectModle;
        handler = new Handler();
        thumbLoader = new PhotoThumbLoader();
        // The placeholder is built once per adapter and shared by all cells while thumbnails load.
        loadingIcon = BitmapGetter.getResourceBitmap(context, R.drawable.baby_default_icon, 200);
    }
    
    public void setOnDeleteListener(OnDeleteListener listener) {
        this.onDeleteListener = listener;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = View.inflate(context, R.layout.item_multi_select_img, null);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(MyHolder myHolder, int position) {
        final StoryImage storyImage = selectModle.getSelectedList().get(position);
        // An image of any other type leaves the view's tag and bitmap as they were.
        if (storyImage.type == StoryImage.TYPE_ALBUM) {
            String tag = "" + storyImage.photoId;
            myHolder.imageView.setTag(tag);
            Bitmap bitmap = thumbLoader.getPhotoCache(storyImage.photoId);
            if (CommonBitmapUtil.isUsable(bitmap)) {
                myHolder.imageView.setImageBitmap(bitmap);
            } else {
                myHolder.imageView.setImageBitmap(loadingIcon);
                thumbLoader.loadPhoto(storyImage.photoId, myHolder.imageView, tag, false, handler);
            }
        } else if (storyImage.type == StoryImage.TYPE_SYSTEM) {
            // For system images, the file path is both the cache key and the tag handed to the
            // loader.
            String tag = storyImage.imagePath;
            myHolder.imageView.setTag(tag);
            Bitmap bitmap = thumbLoader.getLocalCache(tag);
            if (CommonBitmapUtil.isUsable(bitmap)) {
                myHolder.imageView.setImageBitmap(bitmap);
            } else {
                myHolder.imageView.setImageBitmap(loadingIcon);
                thumbLoader.loadLocalImage(tag, null, myHolder.imageView, tag, handler);
            }
        }
        myHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeleteListener != null) {
                    // The listener gets the StoryImage itself, not a position, so the item
                    // captured at this bind is reported even if positions have shifted since.
                    onDeleteListener.onDelete(storyImage);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero rows when no model was given.
        return selectModle == null ? 0 : selectModle.getSelectedList().size();
    }
    
    public interface OnDeleteListener {
        public void onDelete(StoryImage storyImage);
    }
    
    class MyHolder extends RecyclerView.ViewHolder {
        
        public ImageView imageView;
        public ImageView deleteView;

        public MyHolder(View itemView) {
            super(itemView);
            
            this.imageView = (ImageView) itemView.findViewById(R.id.image_v);
            this.deleteView = (ImageView) itemView.findViewById(R.id.delete_iv);
        }
    }
}
