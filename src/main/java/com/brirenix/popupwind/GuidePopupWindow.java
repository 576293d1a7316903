/*
 * Shows one of four first-use guide overlays in a full-screen popup. All four sections live in the
 * same inflated layout. guideNum picks which section is made visible and which image is loaded
 * into it. A tap on the root view that no child consumes dismisses the popup.
 */
package com.brirenix.popupwind;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.ralmeza.brirenix.R;

/**
 * 第一次使用时的引导弹窗，按guideNum显示对应的引导图
 */
public class GuidePopupWindow extends PopupWindow {
	/**
	 * context
	 */
	private Activity context = null;
	/**
	 * LayoutInflater
	 */
	LayoutInflater inflater = null;
	private View mMenuView;
	/**
	 * The deprecation suppression covers LayoutParams.FILL_PARENT.
	 */
	@SuppressWarnings("deprecation")
	public GuidePopupWindow(Activity context, int guideNum) {
		super();
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popup_new_tip, null);
		// Only values 1 to 4 are handled. For example, guideNum 2 reveals save_video_guide_rl and
		// fills save_video_guide_iv. A value such as 0 or 5 matches no case, so this code makes no
		// section visible and loads no image.
		switch (guideNum){
		case 1:
			mMenuView.findViewById(R.id.pendant_guide_rl).setVisibility(View.VISIBLE);
			ImageView guideIV1 = (ImageView)mMenuView.findViewById(R.id.pendant_guide_iv);
			guideIV1.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(context, R.drawable.pop_guide1));
			break;
		case 2:
			mMenuView.findViewById(R.id.save_video_guide_rl).setVisibility(View.VISIBLE);
			ImageView guideIV2 = (ImageView)mMenuView.findViewById(R.id.save_video_guide_iv);
			guideIV2.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(context, R.drawable.pop_guide2));
			break;
		case 3:
			mMenuView.findViewById(R.id.camera_guide_rl).setVisibility(View.VISIBLE);
			ImageView guideIV3 = (ImageView)mMenuView.findViewById(R.id.camera_guide_iv);
			guideIV3.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(context, R.drawable.pop_guide4));
			break;
		case 4:
			mMenuView.findViewById(R.id.share_guide_rl).setVisibility(View.VISIBLE);
			ImageView guideIV4 = (ImageView)mMenuView.findViewById(R.id.share_guide_iv);
			guideIV4.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(context, R.drawable.pop_guide3));
			break;
		}
		setContentView(mMenuView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setFocusable(true);
		setAnimationStyle(R.style.AppBaseTheme);
		// The listener sits on the root content view, so any tap that reaches the root closes the
		// guide.
		mMenuView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GuidePopupWindow.this.dismiss();
			}
		});
		ColorDrawable dw = new ColorDrawable();
		setBackgroundDrawable(dw);
	}
}
