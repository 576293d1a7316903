/*
 * Shows a diary photo in a zoomable PhotoImageView, or a placeholder with a tap hint when there is
 * none. setData shows the bitmap from BlinkingDiaryImageData when it is usable and sets hasPhoto.
 * Otherwise it loads the default from defaultLocalImagePath, falling back to a bundled drawable,
 * shows the hint and disables zoom. Taps on the photo or on the hint go to OnImageClickListener.
 * hasPhoto also gates isFill, and recordTimeMillis is a plain stored value.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.common.photoview.IPhotoImageViewOutRangeTransmitListener;
import com.brirenix.common.photoview.PhotoImageView;
import com.brirenix.diary.event.BlinkingDiaryImageData;
import com.brirenix.diary.listener.OnImageClickListener;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class DiaryPhotoView_new extends RelativeLayout {

    private PhotoImageView photoImageView;
    private StickyTextView hintTV;

    private String defaultLocalImagePath;

    private OnImageClickListener onImageClickListener;

    private BlinkingDiaryImageData data;
    /**
     * True only while a usable bitmap from data is on screen; the placeholder leaves it false.
     */
    private boolean hasPhoto = false;
    private long recordTimeMillis = 0;

    public DiaryPhotoView_new(Context context) {
        super(context);
        init();
    }

    public DiaryPhotoView_new(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiaryPhotoView_new(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The filtered bitmap goes to the photo view, while data keeps the source that
     * getOriginalBitmap returns.
     */
    public void setFilterBitmap(Bitmap bitmap) {
        photoImageView.setFilterBitmap(bitmap);
    }

    /**
     * 获取图片数据
     */
    public BlinkingDiaryImageData getData() {
        return data;
    }
    
    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

    /**
     * 获取前端显示的图片（原图使用getData获取）
     */
    public Bitmap getBitmap() {
        return photoImageView.getImageBitmap();
    }

    public boolean hasPhoto() {
        return hasPhoto;
    }

    public Bitmap getOriginalBitmap() {
        return data == null ? null : data.getBitmap();
    }

    public void setData(BlinkingDiaryImageData data) {
        // Passing null when no data is held changes nothing; passing null over existing data
        // clears it and shows the default.
        if (data == null && this.data == null) {
            return;
        }
        this.data = data;
        if (data != null) {
            Bitmap bitmap = data.getBitmap();
            if (CommonBitmapUtil.isUsable(bitmap)) {
                hasPhoto = true;
                photoImageView.setImageBitmap(bitmap);
                hintTV.setVisibility(View.GONE);
                photoImageView.setZoomable(true);
                return;
            }
        }
        hasPhoto = false;
        setDefaultImage();
    }
    
    /**
     * 重置图片，重新调用data.getBitmap()
     */
    public void resetImage() {
        // Unlike setData, an unusable bitmap leaves the current display as it is instead of
        // switching to the default.
        if ( data != null ) {
            Bitmap bitmap = data.getBitmap();
            if (CommonBitmapUtil.isUsable(bitmap)) {
                hasPhoto = true;
                photoImageView.setImageBitmap(bitmap);
                hintTV.setVisibility(View.GONE);
                photoImageView.setZoomable(true);
            }
        }
    }

    public void setDefaultLocalImagePath(String defaultLocalImagePath) {
        // Empty paths are ignored and keep any earlier default path. A new path is applied now
        // only when no photo is shown, so a real photo is not replaced.
        if (StringUtil.isEmpty(defaultLocalImagePath)) {
            return;
        }
        this.defaultLocalImagePath = defaultLocalImagePath;
        if (!hasPhoto) {
            setDefaultImage();
        }
    }

    private void setDefaultImage() {
        Bitmap bitmap = BitmapGetter.getLocalBitmap(defaultLocalImagePath);
        if(CommonBitmapUtil.isUsable(bitmap)){
            photoImageView.setImageBitmap(bitmap);
        }else{
            photoImageView.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(), R.drawable.diary_default));
        }
        // The hint is shown and zoom disabled whichever placeholder source was used.
        hintTV.setVisibility(View.VISIBLE);
        photoImageView.setZoomable(false);
    }

    private void init() {

        View view = View.inflate(getContext(), R.layout.diary_photo_view_new,
                null);

        hintTV = (StickyTextView) view.findViewById(R.id.hint_tv);
        photoImageView = (PhotoImageView) view.findViewById(R.id.photoimageview);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        addView(view, lp);

        // Both the hint label and the photo report the same image click, so the placeholder can be
        // tapped too.
        hintTV.setOnStickyClickListener(new StickyTextView.OnStickyClickListener() {

            @Override
            public void onStickyClick() {
                if (onImageClickListener != null) {
                    onImageClickListener
                            .onImageClick(DiaryPhotoView_new.this);
                }
            }
        });

        photoImageView
                .setOnPhotoImageViewTouchListener(new PhotoImageView.OnPhotoImageViewTouchListener() {

                    @Override
                    public void onClick() {
                        if (onImageClickListener != null) {
                            onImageClickListener
                                    .onImageClick(DiaryPhotoView_new.this);
                        }
                    }

                    @Override
                    public void onLongClick() {

                    }
                });
    }

    public boolean isFill() {
        // Full only when a real photo is shown and the photo view reports it is not out of range.
        return hasPhoto && !photoImageView.isOutRange();
    }

    public long getPhotoId() {
        // Returns zero when there is no data, when the data is not of photo type, or when it has
        // no photo object.
        return data != null && data.type == BlinkingDiaryImageData.TYPE_PHOTO && data.photo != null ? data.photo.id:0;
    }
    

    public long getRecordTime() {
        return recordTimeMillis;
    }
    
    public void setRecordTime(long recordTimeMillis){
        this.recordTimeMillis = recordTimeMillis;
    }

    public void setPhotoImageViewOutRangeTransmitListener(IPhotoImageViewOutRangeTransmitListener transmitListener) {
        photoImageView.setPhotoImageViewOutRangeTransmitListener(transmitListener);
    }


}
