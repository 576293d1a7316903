/*
 * Shows one album photo full screen for zooming, with a back button, a selection toggle and an
 * index label. The photo is looked up by id and handed to a PhotoLoadManager, whose progress,
 * finish and error callbacks are posted through a Handler so all view updates run on the thread
 * that built this view. A thumbnail may arrive first and is shown without zoom; the full bitmap
 * marks the progress view successful and enables zoom. Selection state lives in the
 * OnChooseListener, which the view queries each time it draws the toggle.
 */
package com.brirenix.musicstory.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.bean.Photo;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.photoscan.PhotoLoadManager;
import com.brirenix.util.ToastUtil;
import com.brirenix.view.NumProgressView;
import com.ralmeza.brirenix.R;

import uk.co.senab.photoview.PhotoView;

/**
 * 图片放大视图类
 */
public class PhotoImageScanView extends LinearLayout{
	private Photo photo;// 放大的图片
	private PhotoView photoView;
	private ImageView backIV;
	private ImageView selectTV;
	private OnChooseListener onChooseListener;
	private PhotoLoadManager loadManager;
	private long photoId;
	private NumProgressView progressView;
	private TextView indexTV;
	private Handler handler;
	private String indexString;
	private int position;

	public PhotoImageScanView(Context context, long photoId, int position, OnChooseListener onChooseListener, String indexString) {
		super(context);
		this.onChooseListener = onChooseListener;
		this.photoId = photoId;
		this.indexString = indexString;
		this.position = position;
		// Must exist before loadImg because the load callbacks post through it; addImgView must
		// also run first since those callbacks touch photoView and progressView.
		handler = new Handler();
		addImgView();
		loadImg();
	}

	private void addImgView() {
		View contentView = View.inflate(getContext(), R.layout.item_photo_img_scan, null);
		photoView = (PhotoView) contentView.findViewById(R.id.photoview);
		backIV = (ImageView) contentView.findViewById(R.id.back_iv);
		selectTV = (ImageView) contentView.findViewById(R.id.select_iv);
		progressView = (NumProgressView) contentView.findViewById(R.id.load_pb);
		indexTV = (TextView) contentView.findViewById(R.id.index_tv);
		addView(contentView);
		indexTV.setText(indexString);
		backIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onChooseListener.onFinish();
			}
		});
		selectTV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(),onChooseListener.isSelect(photoId)?R.drawable.baby_photo_selected:R.drawable.baby_photo_unselect));
		selectTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onChooseListener.isSelect(photoId)){
					onChooseListener.unSelect(photoId);
					selectTV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(),R.drawable.baby_photo_unselect));
				}else{
					onChooseListener.select(photoId,position);
					// The icon is redrawn from isSelect after select instead of assuming success,
					// so a listener that declines the selection leaves the unselected icon
					// showing.
					selectTV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(),onChooseListener.isSelect(photoId)?R.drawable.baby_photo_selected:R.drawable.baby_photo_unselect));
				}
			}
		});
	}

	public void cancelLoad() {
		// loadManager stays null when no photo matched the id, in which case there is nothing to
		// cancel.
		if(null != loadManager){
			loadManager.cancel();
		}
	}

	private void loadImg() {
		photo = Photo.getPhotoById(photoId);
		// If no Photo matches the id, no load starts and the progress view keeps its initial
		// state.
		if(null != photo){
			loadManager = new PhotoLoadManager(photo, new PhotoLoadManager.Callback() {
				
				@Override
				public void onRefresh(final long currentProgress, final long totalProgress) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							showProgress(currentProgress, totalProgress);
						}
					});
				}
				@Override
				public void onFinish(final Bitmap bitmap, final boolean isThumb) {
					// Unusable bitmaps are dropped without posting anything, so neither success
					// nor an image is shown for them.
					if(CommonBitmapUtil.isUsable(bitmap)){
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(isThumb){
									photoView.setImageBitmap(bitmap,true);
								} else {
									progressView.setSuccess(true);
									photoView.setImageBitmap(bitmap,true);
									photoView.canZoom();
								}
							}
						});
					}
				}
				
				@Override
				public void onError(final String msg) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							progressView.setError(true);
							ToastUtil.shortToast(msg);
						}
					});
				}
			});
			loadManager.loadImage();
		}
	}
	/**
	 * 设置加载进度.
	 * @param currentProgress
	 * @param totalProgress
	 */
	private void showProgress(long currentProgress, long totalProgress) {
		progressView.setProgress(currentProgress, totalProgress);
	}
	public interface OnChooseListener{
		boolean isSelect(long photoId);
		void select(long photoId,int position);
		void unSelect(long photoId);
		void onFinish();
	}
}
