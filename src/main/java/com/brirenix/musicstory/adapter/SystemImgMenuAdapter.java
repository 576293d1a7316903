/*
 * Lists photo albums for a picker, with an extra first row standing for all photos. Each row shows
 * an album's first photo as its cover, taken from PhotoThumbLoader's cache or loaded
 * asynchronously through the shared handler with a loading bitmap shown meanwhile, plus the album
 * name and a photo count. notifyData replaces the album copy and the total count and redraws.
 */
package com.brirenix.musicstory.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.ralmeza.brirenix.R;
import com.altezo.bean.AlbumInfo;
import com.altezo.bean.PhotoInfo;

import java.util.ArrayList;

public class SystemImgMenuAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<AlbumInfo> list;
    private Bitmap loadingBitmap;
    private PhotoThumbLoader thumbLoader;
    private Handler handler;
    /**
     * Photo count shown on the first ("所有") row, as given by the caller.
     */
    private int totalCount;

    public SystemImgMenuAdapter(Context context, ArrayList<AlbumInfo> list, int totalCount) {
        this.context = context;
        // A shallow clone: later changes to the caller's list do not reach this adapter until
        // notifyData.
        this.list = list == null ? null : (ArrayList)list.clone();
        this.totalCount = totalCount;
        this.handler = new Handler();
        this.thumbLoader = new PhotoThumbLoader();
        // Placeholder scaled once here and reused for every row still loading.
        this.loadingBitmap = CommonBitmapUtil.getScaleBitmap(context, R.drawable.loading_icon_1, 200);
    }

    public int getCount() {
        // One extra row at position 0 for all photos.
        return (this.list == null ? 0 : this.list.size()) + 1;
    }

    public void notifyData(ArrayList<AlbumInfo> list, int totalCount) {
        this.list = list == null ? null : (ArrayList)list.clone();
        this.totalCount = totalCount;
        this.notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Positions 0 and 1 both return the first album; any other position p returns album p-1.
        return this.list.get(position > 0 ? position - 1 : 0);
    }

    public long getItemId(int position) {
        return (long)position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(this.context, R.layout.item_photofolder, null);
            holder.image = (ImageView)convertView.findViewById(R.id.imageView);
            holder.text = (TextView)convertView.findViewById(R.id.info);
            holder.num = (TextView)convertView.findViewById(R.id.num);
            holder.image.setTag("");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Reset on every bind so a recycled row left without a cover keeps no earlier path as its
        // tag.
        holder.image.setTag("");
        // The all-photos row borrows the first album's first photo as its cover.
        int index = position > 0?position - 1:0;
        AlbumInfo albumInfo = this.list == null?null:(this.list.size() > index?this.list.get(index):null);
        PhotoInfo item = null;
        if(albumInfo != null && albumInfo.getList() != null && albumInfo.getList().size() > 0) {
            item = albumInfo.getList().get(0);
        }

        String imagePath;
        if(item != null) {
            imagePath = item.path_absolute;
            holder.image.setTag(item.path_absolute);
            Bitmap bitmap = this.thumbLoader.getLocalCache(item.path_absolute);
            if(CommonBitmapUtil.isUsable(bitmap)) {
                holder.image.setImageBitmap(bitmap);
            } else {
                holder.image.setImageBitmap(this.loadingBitmap);
                // The photo path serves both as the file to load and as the tag passed with the
                // view.
                this.thumbLoader.loadLocalImage(imagePath, null, holder.image, item.path_absolute, this.handler);
            }
        } else {
            holder.image.setImageBitmap(null);
        }

        if(position == 0) {
            holder.text.setText("所有");
        } else {
            holder.text.setText(albumInfo.getName_album());
        }

        if(item != null) {
            // The all-photos row shows totalCount, but only when the first album has a photo; with
            // an empty first album it shows (0张) even if totalCount is 120.
            if(position == 0) {
                holder.num.setText("(" + this.totalCount + "张)");
            } else {
                holder.num.setText("(" + this.list.get(index).getList().size() + "张)");
            }
        } else {
            holder.num.setText("(0张)");
        }

        return convertView;
    }

    class ViewHolder {
        public ImageView image;
        public TextView text;
        public TextView num;

        ViewHolder() {
        }
    }
}
