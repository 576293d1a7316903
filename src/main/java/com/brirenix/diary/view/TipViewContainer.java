/*
 * Hosts up to five draggable text labels over a layout and turns them into saved images with
 * positions. addTipView creates each label and wires its touch callback for editing, deleting and
 * dragging, while labelViewArray tracks the labels alongside the view children. addLable folds
 * their texts into one string. getCoolInfoList renders every child to a PNG in a temp folder and
 * reports its margins and size together with the container size the caller passes in.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.BitmapUtil;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.DiaryEditDialog;
import com.brirenix.media.cool.bean.CoolTietuInfo;
import com.brirenix.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class TipViewContainer extends RelativeLayout {
	/**
	 * Labels in creation order, kept in step with the children by addTipView and oncancel, and
	 * read by the five-label cap, addLable and hideDelete.
	 */
	private ArrayList<DiaryLabelView> labelViewArray = new ArrayList<DiaryLabelView>();
	public TipViewContainer(Context context) {
		super(context);
	}
	
	public TipViewContainer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public TipViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 添加提示框
	 * @param baseWidth
	 * @param baseHeight
	 */
	public void addTipView(final int baseWidth,final int baseHeight){
		// The count comes from the list, so a deleted label frees a slot again.
		if(labelViewArray.size()>=5){//最多支持5个标签
			ToastUtil.shortToast("最多可以加五个标签");
			return;
		}
		// baseHeight is handed to the label; baseWidth is only used later to clamp dragging.
		final DiaryLabelView labelView = new DiaryLabelView(getContext(), baseHeight);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Every new label starts 20 px from the top-left corner, so labels added one after another
		// stack on the same spot until dragged.
		params.topMargin = 20;
		params.leftMargin = 20;
		addView(labelView, params);
		labelViewArray.add(labelView);
		labelView.setTouchChangeCallback(new DiaryLabelView.TouchChangeCallback() {
					@Override
					public void onclick() {
						if("一只神奇的宝星人".equals(labelView.getText())){//默认文字在编辑前清空
							labelView.setText("");
						}
						
						// The dialog opens prefilled with the label text, already blank if it held
						// the default, and the string passed to callback becomes the new label
						// text.
						DialogUtil.getDiaryEditDialog(getContext(), 0, labelView.getText(),"请输入标签文字",new DiaryEditDialog.Callback() {
							
							@Override
							public void callback(String diary) {
								labelView.setText(diary);
								
							}
						}, false).show();
					}

					@Override
					public void oncancel() {
						// Removing from both the layout and the list keeps the cap and addLable in
						// step with what is shown.
						TipViewContainer.this.removeView(labelView);
						labelViewArray.remove(labelView);
					}

					@Override
					public void callback(int xOffset, int yOffset) {
						RelativeLayout.LayoutParams params = (LayoutParams) labelView.getLayoutParams();
						
						// Applies the drag delta and clamps it: with baseWidth 1000, margin 880
						// and xOffset 50, the result is min(930, 900) = 900, and a negative sum
						// becomes 0. The top margin is capped at 19/20 of baseHeight in the same
						// way.
						params.leftMargin = Math.min(Math.max(0, params.leftMargin+xOffset), 9*baseWidth/10);
						params.topMargin = Math.min(Math.max(0, params.topMargin+yOffset), 19*baseHeight/20);
						
						// Setting the params again is what makes the layout apply the changed
						// margins.
						labelView.setLayoutParams(params);
					}
			
		});
		labelView.hideDelete();
	}
	
	 /**
     * 生成标签
     *
     * @param content
     */
    public String addLable(String content) {
        DiaryLabelView iv;
        // Appends each label text wrapped in # in list order: content "hi" with labels A and B
        // gives "hi#A##B#". With no labels, content comes back unchanged.
        for (int i = 0; i < labelViewArray.size(); i++) {
            iv = labelViewArray.get(i);
            content += "#" + iv.getText().toString() + "#";
        }
        return content;
    }
    
    /**
     * 隐藏所有标签的删除按钮
     */
    public void hideDelete(){
    	// Walks the tracked list rather than the children, calling showDelete(false) on each.
    	for (int i = 0; i < labelViewArray.size(); i++) {
    		labelViewArray.get(i).showDelete(false);
        }
    }
    
    /**
     * 获取父控件中的图片内容
     * @return
     */
    public ArrayList<CoolTietuInfo> getCoolInfoList(int viewWidth,int viewHeight){
    	// Returns null when there are no children, but an empty list when children exist and none
    	// yields a usable drawing cache.
    	int count = getChildCount();
    	if(count<=0){
    		return null;
    	}
    	ArrayList<CoolTietuInfo> infos = new ArrayList<CoolTietuInfo>();
    	// The delete buttons are hidden and the labels laid out again once before the drawing
    	// caches are built, so each saved image is the resting label's, without the button or its room.
    	for(int i=0;i<count;i++){
    		((DiaryLabelView) getChildAt(i)).showDelete(false);
    	}
    	measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
    			MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
    	layout(getLeft(), getTop(), getRight(), getBottom());
    	for(int i=0;i<count;i++){
    		// The cast requires every child of this container to be a DiaryLabelView.
    		DiaryLabelView tip = (DiaryLabelView) getChildAt(i);
    		tip.buildDrawingCache();
    		Bitmap bitmap = tip.getDrawingCache();
    		if(CommonBitmapUtil.isUsable(bitmap)){
    			// Each image gets a random UUID file name under the temp folder of
    			// Storages.sdPath, so repeated calls write new files instead of reusing names.
    			String imgPath = Storages.sdPath+File.separator+"temp"+File.separator+UUID.randomUUID()+".png";
    			BitmapUtil.saveBitmapToPngFile(bitmap, imgPath);
    			CoolTietuInfo cooltieInfo = new CoolTietuInfo();
    			cooltieInfo.imgPath = imgPath;
    			// The recorded container size is the caller's viewWidth and viewHeight, not this
    			// layout's own measured size.
    			cooltieInfo.containerHeight = viewHeight;
    			cooltieInfo.containerWidth = viewWidth;
        		RelativeLayout.LayoutParams params = (LayoutParams)tip.getLayoutParams();
        		
        		cooltieInfo.height = tip._height;
        		cooltieInfo.width = tip._width;
        		// The position is the label's top-left margin within this container, the same
        		// values the drag callback clamps.
        		cooltieInfo.left = params.leftMargin;
        		cooltieInfo.top = params.topMargin;
        		
        		infos.add(cooltieInfo);
    		}
    	}
    	return infos;
    }
}
