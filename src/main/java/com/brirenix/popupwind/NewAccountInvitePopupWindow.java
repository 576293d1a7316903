/*
 * Shows a full-screen, focusable popup announcing that a family account was opened, with the title
 * in one text view and the remark embedded in a styled tip sentence. The single OK button, wired
 * through setOnClickListener, runs the caller's listener and then dismisses the popup.
 */
package com.brirenix.popupwind;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirenix.bitmap.BitmapGetter;
import com.ralmeza.brirenix.R;

public class NewAccountInvitePopupWindow extends PopupWindow {
	private Activity context;
	LayoutInflater inflater = null;
	private View mMenuView;

	public NewAccountInvitePopupWindow(Activity context,String title,String remark,String mobile) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is given, so the root's layout_* attributes are dropped; width and height come
		// from the setters below.
		mMenuView = inflater.inflate(R.layout.new_account_invite_popup, null);
		
		ImageView topBackIV = (ImageView) mMenuView.findViewById(R.id.top_back_iv);
		topBackIV.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.invite_popup_top_bg));
		
		((TextView)mMenuView.findViewById(R.id.relative_remark_tv)).setText(title);
		// remark is HTML-encoded before insertion, so only the font tag that greys the second
		// sentence is parsed by Html.fromHtml.
		String source="家人账号开通成功！<font color='#999999'>"+TextUtils.htmlEncode(String.valueOf(remark))+"的专属家庭空间，" +
				"家人用手机号登录即可访问。</font>";
		((TextView)mMenuView.findViewById(R.id.success_tip_tv)).setText(Html.fromHtml(source));
		
		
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
	}

	/**
	 * 设置按钮监听
	 * 
	 * @param okClick
	 */
	public void setOnClickListener(final OnClickListener okClick) {
		// The wrapper accepts a null okClick and dismisses only after the caller's listener
		// returns, so that listener runs while the popup is still showing; if it throws, dismiss
		// is skipped.
		mMenuView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(okClick!=null){
					okClick.onClick(v);
				}
				dismiss();
			}
		});
	}

}
