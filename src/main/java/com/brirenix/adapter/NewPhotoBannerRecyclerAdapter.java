/*
 * Shows a horizontal strip of photo and video thumbnails taken from a snapshot of
 * DetectData.babyPhotoList. The strip holds at most 36 items, with one edge placeholder before and
 * after them. Tapping a thumbnail toggles that item's choose flag and its selection marker.
 * notifyData takes a new snapshot and redraws. Thumbnails come from the loader's cache, or else
 * show a loading image while the image or video loader runs on the shared handler.
 */
package com.brirenix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.bitmap.ShowData;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.mess.DetectData;
import com.ralmeza.brirenix.R;
import com.altezo.bean.PhotoInfo;

import java.util.ArrayList;

public class NewPhotoBannerRecyclerAdapter extends
        RecyclerView.Adapter<NewPhotoBannerRecyclerAdapter.MyHolder> {
    private ArrayList<PhotoInfo> photoInfoList;
    private Context context;
    private PhotoThumbLoader thumbLoader;
    private Handler handler;
    private Bitmap loadingBitmap;
    private int photoSize = ShowData.getThumbPhotoSize();

    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_EDGE = 1;

    public NewPhotoBannerRecyclerAdapter(Context context) {
        super();
        this.context = context;
        // The clone is shallow, so the PhotoInfo objects stay shared with
        // DetectData.babyPhotoList.
        photoInfoList = (ArrayList<PhotoInfo>) DetectData.babyPhotoList.clone();
        handler = new Handler();
        thumbLoader = new PhotoThumbLoader();
        loadingBitmap = BitmapGetter.getResourceBitmap(context,
                R.drawable.loading_icon_1);
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 items, otherwise min(size, 36) + 2. For example, 50 photos
        // give 38 positions, and positions 1 to 36 show photos 0 to 35.
        return (photoInfoList == null || photoInfoList.size() <= 0) ? 0 : Math
                .min(photoInfoList.size(), 36) + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The first and last positions are the edge placeholders and bind no data.
        return position == 0 || position == getItemCount() - 1 ? TYPE_EDGE
                : TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, int position) {
        if (getItemViewType(position) == TYPE_NORMAL) {
            // The minus one skips the leading edge item.
            final PhotoInfo info = photoInfoList.get(position - 1);
            holder.selectV.setVisibility(info.choose ? View.VISIBLE : View.GONE);
            holder.playIcon.setVisibility(info.isVideo ? View.VISIBLE
                    : View.GONE);
            // The cache and the view tag are both keyed by absolute path. On a miss, the
            // placeholder bitmap is shown first and then the video or image loader is started.
            Bitmap bitmap = thumbLoader.getLocalCache(info.path_absolute);
            holder.imageV.setTag(info.path_absolute);
            if (CommonBitmapUtil.isUsable(bitmap)) {
                holder.imageV.setImageBitmap(bitmap);
            } else {
                holder.imageV.setImageBitmap(loadingBitmap);
                if (info.isVideo) {
                    thumbLoader.loadLocalVideo(info.path_absolute, null,
                            holder.imageV, info.path_absolute, handler);
                } else {
                    thumbLoader.loadLocalImage(info.path_absolute, null,
                            holder.imageV, info.path_absolute, handler);
                }
            }
            holder.view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flipping choose changes the PhotoInfo that is shared with the global list,
                    // so the selection can be seen outside this adapter.
                    info.choose = !info.choose;
                    holder.selectV
                            .setVisibility(info.choose ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyHolder holder;
        if (viewType == TYPE_NORMAL) {
            View view = View.inflate(context,
                    R.layout.baby_dynamic_new_media_list_item, null);
            holder = new MyHolder(view);
        } else {
            View view = View.inflate(context,
                    R.layout.baby_dynamic_new_media_list_item_edge, null);
            holder = new MyHolder(view);
        }
        return holder;
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        ImageView imageV;
        View view;
        View playIcon;
        View selectV;

        public MyHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            imageV = (ImageView) itemView.findViewById(R.id.image_v);
            playIcon = itemView.findViewById(R.id.play_v);
            selectV = itemView.findViewById(R.id.select_v);
            // The edge layout may have no image_v, so the tag is set only when the view exists.
            if (imageV != null) {
                imageV.setTag("");
            }
        }
    }

    public void notifyData() {
        photoInfoList = (ArrayList<PhotoInfo>) DetectData.babyPhotoList.clone();
        notifyDataSetChanged();
    }
}
