/*
 * Lays out diary photo views at positions scaled from a template and lets the user drag one photo
 * onto another to swap their image data. addPhotoView places each view and hooks its out-of-range
 * callbacks. A drag then runs onTransmitStart, repeated onTransmitMove calls and onTransmitUp,
 * which share firstPhotoView, tartgetPhotoView, tempRect and lastX/lastY. The moving rectangle and
 * the current target rectangle are reported to the gesture listener. With no gesture listener set,
 * no drag is tracked and nothing is swapped.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.common.photoview.IPhotoImageViewOutRangeTransmitListener;
import com.brirenix.diary.DiaryLabel;
import com.brirenix.diary.DiaryModle;
import com.brirenix.diary.event.BlinkingDiaryImageData;
import com.brirenix.diary.listener.OnImageClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 照片编辑浏览
 */
public class PhotoViewContainer extends FrameLayout {
	
	/**
	 * 记录点击的第一个输入
	 */
	private DiaryPhotoView_new firstPhotoView;
	
	/**
	 * 记录拖拽时被覆盖的照片
	 */
	private DiaryPhotoView_new tartgetPhotoView;
	
	//记录当前照片的范围
	private Rect tempRect;
	
	/**
	 * Views in the order they were added. removeAllViews clears this list, and drop-target search
	 * walks it from the end.
	 */
	private ArrayList<DiaryPhotoView_new> photoViewList = new ArrayList<DiaryPhotoView_new>();
	/**
	 * Views keyed by label.sort. This map is kept across removeAllViews, so a later addPhotoView
	 * with the same sort reuses the view instead of creating one.
	 */
	private Map<Integer, DiaryPhotoView_new> photoViewMap = Collections.synchronizedMap(new HashMap<Integer, DiaryPhotoView_new>());
	
	private OnImageClickListener onImageClickListener;
	private OnPhotoViewGestureListener onPhotoViewGestureListener;
	
	public PhotoViewContainer(Context context) {
		super(context);
		tempRect = new Rect();
	}
	
	public PhotoViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		tempRect = new Rect();
	}
	
	public PhotoViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		tempRect = new Rect();
	}
	
	public DiaryPhotoView_new getFirstSortPhotoView(){
		// Returns the view registered under sort 0, or null if no view was added with that sort.
		return photoViewMap.get(0);
	}
	
	public void setOnPhotoViewGestureListener(
			OnPhotoViewGestureListener photoViewGestureListener) {
		this.onPhotoViewGestureListener = photoViewGestureListener;
	}
	
	public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
		this.onImageClickListener = onImageClickListener;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void addPhotoView(DiaryLabel label, DiaryModle diaryModle, BlinkingDiaryImageData data, String defaultLocalPath, int baseWidth, int baseHeight){
		// A view already known for this sort is reset and reused and keeps its old click listener.
		// Only a newly created view gets the current onImageClickListener, so
		// setOnImageClickListener has to be called before the first add for that sort.
		DiaryPhotoView_new photoView = photoViewMap.get(label.sort);
		if(photoView != null){
			photoView.setRotation(label.angle);
			photoView.resetImage();
		}else{
			photoView = new DiaryPhotoView_new(getContext());
			photoView.setRotation(label.angle);
			photoViewMap.put(label.sort, photoView);
			photoView.setOnImageClickListener(onImageClickListener);
		}
		
		photoView.setDefaultLocalImagePath(defaultLocalPath);
		if(data != null){
			photoView.setData(data);
		}
		// The view is appended on every call, so the list holds only views added since the last
		// removeAllViews.
		photoViewList.add(photoView);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		
		// Both axes use the scale baseWidth/diaryModle.width, and multiplying before dividing
		// keeps integer precision. A label width of 200 with baseWidth 600 and template width 1200
		// gives 200*600/1200 = 100, plus 6 = 106. Together, the +6 here and the -3 on the margins
		// grow each frame by 3 px on every side.
		layoutParams.width = label.width * baseWidth/diaryModle.width + 6;
		layoutParams.height = label.height * baseWidth/diaryModle.width + 6;
		
		layoutParams.leftMargin = label.x * baseWidth/diaryModle.width - 3;
		layoutParams.topMargin = label.y * baseWidth/diaryModle.width - 3;
		
		addView(photoView, layoutParams);
		setPhotoViewTransmit(photoView);
	}
	
	public void setFilterBitmap(Bitmap addBitmap){
		if(CommonBitmapUtil.isUsable(addBitmap)){
			int photoCount = getChildCount();
			if(photoCount > 0){
				// Only the first child receives the filter; any other photo views are left
				// untouched.
				View view = getChildAt(0);
				if(view instanceof DiaryPhotoView_new){
					((DiaryPhotoView_new)view).setFilterBitmap(addBitmap);
				}
			}
		}
	}
	
	/**
	 * Returns the first child's original bitmap, or null when there are no children or the first
	 * child is not a photo view.
	 */
	public Bitmap getOriginalBitmap(){
		Bitmap resultBitmap = null;
		int photoCount = getChildCount();
		if(photoCount > 0){
			View view = getChildAt(0);
			if(view instanceof DiaryPhotoView_new){
				resultBitmap = ((DiaryPhotoView_new)view).getOriginalBitmap();
			}
		}
		return resultBitmap;
	}
	
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// photoViewMap is not cleared, so the removed views stay available for reuse by sort.
		photoViewList.clear();
	}
	
	/**
	 * 判断是否所有位置都有照片
	 * @return
	 */
	public boolean fullPhoto(){
		// Returns true when the list is empty.
		int childCount = photoViewList.size();
		boolean full = true;
		for(int i = 0; i < childCount; i++){
			DiaryPhotoView_new photoView = photoViewList.get(i);
			if(!photoView.hasPhoto()){
				full = false;
				break;
			}
		}
		return full;
	}
	
	/**
	 * 判断是否所有照片都抠取过,并且抠取范围大于原始范围
	 * @return
	 */
	public boolean fullFill(){
		int childCount = photoViewList.size();
		boolean full = true;
		for(int i = 0; i < childCount; i++){
			DiaryPhotoView_new photoView = photoViewList.get(i);
			if(!photoView.isFill()){
				full = false;
				break;
			}
		}
		return full;
	}
	
	/**
	 * 记录上次移动的点
	 */
	private int lastX;
	private int lastY;
	
	private void setPhotoViewTransmit(final DiaryPhotoView_new photoview){
		photoview.setPhotoImageViewOutRangeTransmitListener(new IPhotoImageViewOutRangeTransmitListener() {
			
			@Override
			public void onTransmitUp() {
				if(onPhotoViewGestureListener != null){
					onPhotoViewGestureListener.onExchangeEnd();
					// Resetting to 0 makes the first move of the next drag only record its
					// starting point.
					lastX = lastY = 0;
					
					//交换源数据
					if(firstPhotoView != null && tartgetPhotoView != null && firstPhotoView != tartgetPhotoView){
						BlinkingDiaryImageData firstData = firstPhotoView.getData();
						BlinkingDiaryImageData targetData = tartgetPhotoView.getData();
						firstPhotoView.setData(targetData);
						tartgetPhotoView.setData(firstData);
					}
					tartgetPhotoView = null;
				}
			}
			
			@Override
			public void onTransmitStart() {
				if(onPhotoViewGestureListener != null){
					firstPhotoView = photoview;
					LayoutParams layoutParams = (LayoutParams)photoview.getLayoutParams();
					// The drag starts from the source view's frame in this container's
					// coordinates, built from its layout margins and size.
					tempRect = new Rect(
							layoutParams.leftMargin, 
							layoutParams.topMargin, 
							layoutParams.leftMargin + layoutParams.width, 
							layoutParams.topMargin + layoutParams.height);
					onPhotoViewGestureListener.onExchangeStart(tempRect, photoview.getBitmap());
				}
			}
			
			@Override
			public void onTransmitDown() {
				if(onPhotoViewGestureListener != null){
					onPhotoViewGestureListener.onPhotoGestureDown();
				}
			}
			
			@Override
			public void onTransmitMove(MotionEvent event) {
				if(onPhotoViewGestureListener != null){
					int moveX = (int)event.getRawX();
					int moveY = (int)event.getRawY();
					
					// (0,0) means there is no previous point, so the first move after a reset only
					// records the position. A raw touch exactly at the screen origin is treated
					// the same way.
					if(lastX == 0 && lastY == 0){
						lastX = moveX;
						lastY = moveY;
					}else{
						// Deltas come from raw screen coordinates. A move from (300,500) to
						// (310,490) shifts tempRect by +10 horizontally and -10 vertically.
						int offsetX = moveX - lastX;
						int offsetY = moveY - lastY;
						lastX = moveX;
						lastY = moveY;
						
						tempRect.left += offsetX;
						tempRect.right += offsetX;
						
						tempRect.top += offsetY;
						tempRect.bottom += offsetY;
						
						//找到被覆盖的照片
						
						tartgetPhotoView = getDisDiaryPhotoView();
						if(tartgetPhotoView != null){
							LayoutParams photoLayoutParams = (LayoutParams)tartgetPhotoView.getLayoutParams();
							Rect targetRect = new Rect(photoLayoutParams.leftMargin, photoLayoutParams.topMargin, photoLayoutParams.leftMargin + photoLayoutParams.width, photoLayoutParams.topMargin + photoLayoutParams.height);
							onPhotoViewGestureListener.onExchangeMove(tempRect, targetRect);
						}else{
							onPhotoViewGestureListener.onExchangeMove(tempRect, null);
						}
					}
				}
			}
			
			@Override
			public boolean isTransmit() {
				// Dragging is enabled only when more than one photo view has been added.
				return photoViewList.size() > 1;
			}
		});
	}
	
	/**
	 * 根据当前移动的位置计算最近目标
	 * @return
	 */
	private DiaryPhotoView_new getDisDiaryPhotoView(){
		
		int childCount = photoViewList.size();
		
		// Uses the centre of the dragged rectangle: a rectangle from 100 to 300 horizontally has a
		// centre x of 200.
		int moveCenterX = (tempRect.left + tempRect.right) / 2;
		int moveCenterY = (tempRect.top + tempRect.bottom) / 2;
		
		DiaryPhotoView_new resultView = null;
		for(int i = 0; i < childCount; i++){
			// Walks back from the last-added view and returns the first one whose frame strictly
			// contains the centre. A centre lying on a frame edge matches nothing, and the source
			// view itself can match.
			DiaryPhotoView_new photoView = photoViewList.get(childCount - i - 1);
			LayoutParams layoutParams = (LayoutParams)photoView.getLayoutParams();
			
			
			
			if(moveCenterX > layoutParams.leftMargin && moveCenterX < layoutParams.leftMargin + layoutParams.width
					&& moveCenterY > layoutParams.topMargin && moveCenterY < layoutParams.topMargin + layoutParams.height){
				//符合要求
				resultView = photoView;
				break;
				
			}
		}
		return resultView;
	}
	
	public interface OnPhotoViewGestureListener{
		
		void onExchangeEnd();
		void onExchangeStart(Rect startRect, Bitmap bitmap);
		void onExchangeMove(Rect moveRect, Rect targetRect);
		
		void onPhotoGestureDown();
		
	}
}
