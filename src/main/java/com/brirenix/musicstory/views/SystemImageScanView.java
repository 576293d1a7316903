/*
 * Shows one local image, identified by file path, full screen for zooming, with a back button, a
 * selection toggle keyed by path and an index label. The bitmap comes from BitmapCache when
 * usable; otherwise a background thread decodes the file and posts it through a Handler to the
 * thread that built the view. Selection state lives in the OnChooseListener, which the toggle
 * queries each time it redraws.
 */
package com.brirenix.musicstory.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.bitmap.leakcheck.LeakProfileImpl;
import com.brirenix.cache.BitmapCache;
import com.brirenix.view.NumProgressView;
import com.ralmeza.brirenix.R;

import uk.co.senab.photoview.PhotoView;

/**
 * 图片放大视图类
 */
public class SystemImageScanView extends LinearLayout{
	private PhotoView photoView;
	private ImageView backIV;
	private ImageView selectTV;
	private OnChooseListener onChooseListener;
	private String imgPath;
	private boolean show = false;
	private NumProgressView progressView;
	private TextView indexTV;
	private Handler handler;
	private String indexString;

	public SystemImageScanView(Context context, String imgPath, OnChooseListener onChooseListener, String indexString) {
		super(context);
		this.onChooseListener = onChooseListener;
		this.imgPath = imgPath;
		this.indexString = indexString;
		// Created before loadImg so the decode thread has a handler, bound to this thread's
		// looper, to post its result to.
		handler = new Handler();
		show=true;
		addImgView();
		loadImg();
	}

	private void addImgView() {
		View contentView = View.inflate(getContext(), R.layout.item_photo_img_scan, null);
		photoView = (PhotoView) contentView.findViewById(R.id.photoview);
		backIV = (ImageView) contentView.findViewById(R.id.back_iv);
		selectTV = (ImageView) contentView.findViewById(R.id.select_iv);
		progressView = (NumProgressView) contentView.findViewById(R.id.load_pb);
		// Hidden because local decoding reports no progress.
		progressView.setVisibility(View.GONE);
		indexTV = (TextView) contentView.findViewById(R.id.index_tv);
		addView(contentView);
		indexTV.setText(indexString);
		backIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onChooseListener.onFinish();
			}
		});
		selectTV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(),onChooseListener.isSelect(imgPath)?R.drawable.baby_photo_selected:R.drawable.baby_photo_unselect));
		selectTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onChooseListener.isSelect(imgPath)){
					onChooseListener.unSelect(imgPath);
					selectTV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(),R.drawable.baby_photo_unselect));
				}else{
					onChooseListener.select(imgPath);
					// Redrawn from isSelect so a declined selection still shows the unselected
					// icon.
					selectTV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(),onChooseListener.isSelect(imgPath)?R.drawable.baby_photo_selected:R.drawable.baby_photo_unselect));
				}
			}
		});
	}

	private void loadImg() {
		Bitmap bitmap = BitmapCache.getBitmap(imgPath);
		if(CommonBitmapUtil.isUsable(bitmap)){
			// On a cache hit the bitmap is shown at once on the calling thread and no thread is
			// started.
			this.photoView.setImageBitmap(bitmap);
		} else {
			new Thread(){
				@Override
				public void run() {
					super.run();
					final Bitmap bitmap = BitmapGetter.getLocalBitmap(imgPath);
					// Registers the decoded bitmap with the leak profiler under this label before
					// its usability is checked.
					LeakProfileImpl.getInstance().trackIt("System large bitmap", bitmap);
					// If decoding yields no usable bitmap, nothing is posted and the photo view is
					// left unchanged.
					if(CommonBitmapUtil.isUsable(bitmap)){
						handler.post(new Runnable() {
							@Override
							public void run() {
								photoView.setImageBitmap(bitmap);
							}
						});
					}
				}
			}.start();
		}
	}
	
	public interface OnChooseListener{
		boolean isSelect(String imgPath);
		void select(String imgPath);
		void unSelect(String imgPath);
		void onFinish();
	}
}
