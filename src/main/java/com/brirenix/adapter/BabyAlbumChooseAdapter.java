/*
 * Backs a photo-picking grid in which each cell shows one photo id's thumbnail in a square sized
 * from the screen width. The adapter keeps the caller's list and a shallow clone of it. getView
 * reads the clone, and notifyDataSetChanged re-clones from the caller's list, so edits to that
 * list appear only after a notify. Thumbnails and photo types come from PhotoThumbLoader's cache
 * or are fetched through the shared Handler, and the video mark is fixed by selectType when only
 * one media type is listed.
 */
package com.brirenix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.brirenix.MyApplication;
import com.brirenix.bean.Photo;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.view.AlbumImageView;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;

public class BabyAlbumChooseAdapter extends BaseAdapter {
    private final String DefaultTag = "null";
    private Context context;
    private Handler handler = new Handler();

    private ArrayList<Long> photoList;
    private ArrayList<Long> _photoList;

    private PhotoThumbLoader thumbLoader = null;

    private Bitmap loadingIcon;

    private boolean oneType;
    private int seletcType;
    private int imgSize;

    /**
     * photoList must be non-null, since cloning a null reference throws NullPointerException.
     */
    public BabyAlbumChooseAdapter(Context context, ArrayList<Long> photoList,int selectType) {
        this.context = context;

        _photoList = photoList;
        //须注意该用法只进行了浅拷贝
        this.photoList = (ArrayList<Long>) photoList.clone();

        this.seletcType = selectType;

        // 0: 只选照片, 1: 只选视频
        oneType = selectType == 0 || selectType == 1;

        thumbLoader = new PhotoThumbLoader();
        int s = MyApplication.getScreenWidth();
        // The cell side is a third of the screen width less 5 px; for example, 1080 px gives 355
        // px.
        imgSize = s / 3 - 5;
        loadingIcon = CommonBitmapUtil.getScaleBitmap(context,R.drawable.baby_default_icon,200);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return photoList.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return photoList.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            convertView = View.inflate(context,R.layout.item_album_select_photo,null);
            vh = new ViewHolder();
            vh.albumView = (AlbumImageView) convertView.findViewById(R.id.album_view);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vh.albumView.getLayoutParams();
            lp.width = imgSize;
            lp.height = imgSize;
            vh.albumView.setLayoutParams(lp);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder)convertView.getTag();
        }

        long photoId = photoList.get(position);

        {
            String tag = photoId+"";
            vh.albumView.setTag(tag);
            //设置有视频的标示
            vh.albumView.setVideo(oneType?seletcType == 1:false);

            Bitmap bitmap = thumbLoader.getPhotoCache(photoId);
            if(CommonBitmapUtil.isUsable(bitmap)){
                vh.albumView.setImageBitmap(bitmap);
                //判断是否有视频的标志
                if(!oneType){
                    Photo photo = Photo.getCachePhoto(photoId);
                    if (photo != null) {
                        vh.albumView.setVideo(photo.type == Photo.TYPE_VEDIO);
                    }else{
                        //立刻发送查询type的请求
                        thumbLoader.loadPhotoType(photoId, vh.albumView, tag, handler);
                    }
                }
            }else{
                vh.albumView.setImageBitmap(loadingIcon);
                //立刻发送查询type并获取缩略图的请求
                thumbLoader.loadPhoto(photoId, vh.albumView , tag, !oneType, handler);
            }
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds the shown list from the caller's list before observers redraw, so additions or
        // removals made there become visible.
        if(_photoList != null)
            photoList = (ArrayList<Long>) _photoList.clone();
        super.notifyDataSetChanged();
    }

    class ViewHolder {
        public AlbumImageView albumView;
    }
}
