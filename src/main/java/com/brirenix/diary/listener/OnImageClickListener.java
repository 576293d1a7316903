package com.brirenix.diary.listener;

import com.brirenix.diary.view.DiaryPhotoView_new;

/**
 * 点击图片组件的监听
 */
public interface OnImageClickListener {
	/**
	 * 图片被点击
	 * @param photoView
	 *            图片
	 */
	public void onImageClick(DiaryPhotoView_new photoView);
}
