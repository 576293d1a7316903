/*
 * Shows a full-screen popup with a backdrop image set from code and one OK button that dismisses
 * it.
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
 * 第一次进入添加美照成功，弹出这个popup。
 */
public class FirstAddPhotoPopup extends PopupWindow {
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
	 * The suppression covers the deprecated LayoutParams.FILL_PARENT used for the width and
	 * height.
	 */
	@SuppressWarnings("deprecation")
	public FirstAddPhotoPopup(Activity context) {
		super();
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popup_first_add_photo, null);
		ImageView backIV = (ImageView)mMenuView.findViewById(R.id.back_iv);
		// The backdrop bitmap comes from CommonBitmapUtil.getRGB_565Bitmap and replaces whatever
		// the layout gives back_iv.
		backIV.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(context, R.drawable.add_photo_popup_bg));
		setContentView(mMenuView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setFocusable(true);
		setAnimationStyle(R.style.AppBaseTheme);
		// Only btn_ok is wired to dismiss, so taps elsewhere on the content are not handled here.
		mMenuView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FirstAddPhotoPopup.this.dismiss();
			}
		});
		ColorDrawable dw = new ColorDrawable();
		setBackgroundDrawable(dw);
	}
}
