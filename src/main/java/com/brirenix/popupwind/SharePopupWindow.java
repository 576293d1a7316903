/*
 * Presents a full-screen, focusable share sheet on a transparent background, inflated from one
 * layout. The meipai row is shown only when the sheet is constructed with isVideo true. Callers
 * then attach one listener per platform through either setOnClickListener overload, and the
 * five-argument form passes null for meipai. Only the close button dismisses the sheet; platform
 * listeners must dismiss it themselves if needed.
 */
package com.brirenix.popupwind;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ralmeza.brirenix.R;

/**
 * 分享层
 * 
 */
public class SharePopupWindow extends PopupWindow {
	private String pathUrl;
	private Activity context;
	LayoutInflater inflater = null;
	private View mMenuView;

	public SharePopupWindow(Activity context, final boolean isVideo) {

		this.context = context;
		this.pathUrl = pathUrl;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.share_popuppage, null);
		if (!isVideo) {
			// The meipai listener is still attached later, but it cannot be clicked while its
			// layout is gone.
			mMenuView.findViewById(R.id.meipaiLayout).setVisibility(View.GONE);
		}
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AppBaseTheme);
		// 透明背景
		ColorDrawable dw = new ColorDrawable();
		setBackgroundDrawable(dw);
	}
	/**
	 * Defaults to a non-video share, so the meipai row is hidden.
	 */
	public SharePopupWindow(final Activity c) {
		this(c, false);
	}

	/**
	 * 设置按钮监听
	 * 
	 * @param wxShare
	 * @param circleShare
	 * @param qqShare
	 * @param qqzoneShare
	 * @param weiboShare
	 */
	public void setOnClickListener(OnClickListener wxShare,
			OnClickListener circleShare, OnClickListener qqShare,
			OnClickListener qqzoneShare, OnClickListener weiboShare) {
		this.setOnClickListener(wxShare, circleShare, qqShare, qqzoneShare, weiboShare, null);
	}
	
	/**
	 * Each call replaces the earlier listeners on these views; a null argument leaves that
	 * platform button with no handler.
	 */
	public void setOnClickListener(OnClickListener wxShare,
			OnClickListener circleShare, OnClickListener qqShare,
			OnClickListener qqzoneShare, OnClickListener weiboShare,
			OnClickListener meipaiShare) {
		// 微信分享
		mMenuView.findViewById(R.id.weixin).setOnClickListener(wxShare);
		// 朋友圈
		mMenuView.findViewById(R.id.wxCircle).setOnClickListener(circleShare);
		// qq分享
		mMenuView.findViewById(R.id.qq).setOnClickListener(qqShare);
		// qq空间
		mMenuView.findViewById(R.id.qqzone).setOnClickListener(qqzoneShare);
		// 微博分享
		mMenuView.findViewById(R.id.weibo).setOnClickListener(weiboShare);
		//美拍分享
		mMenuView.findViewById(R.id.meipai).setOnClickListener(meipaiShare);
		// 取消
		mMenuView.findViewById(R.id.close_share_btn).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Closing only dismisses the sheet; no cancel event reaches the caller.
						dismiss();
					}
				});

	}

}
