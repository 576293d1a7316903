/*
 * Builds a full-screen, focusable popup announcing an opened account. The title and mobile fill
 * their views, the remark is spliced into two tip sentences, and a header image is loaded from
 * resources. After construction, setOnClickListener wires the QQ, WeChat, SMS and back buttons on
 * the same inflated layout held in mMenuView.
 */
package com.brirenix.popupwind;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

/**
 * 邀请弹出框新
 *
 */
public class InvitePopupWindow_new extends PopupWindow {
	private Activity context;
	LayoutInflater inflater = null;
	private View mMenuView;

	public InvitePopupWindow_new(Activity context,String title,String remark,String mobile) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so layout_* attributes on the layout root are ignored; the
		// popup's own width and height set below take their place.
		mMenuView = inflater.inflate(R.layout.invite_method_popup_new, null);
		((TextView)mMenuView.findViewById(R.id.relative_remark_tv)).setText(title);
		((TextView)mMenuView.findViewById(R.id.relative_mobile_tv)).setText(mobile);
		((TextView)mMenuView.findViewById(R.id.success_tip_tv)).setText(remark+"账号开通成功！");
		((TextView)mMenuView.findViewById(R.id.inform_tip_tv)).setText("快通知"+remark+"来看宝宝。");
		ImageView topBackIV = (ImageView) mMenuView.findViewById(R.id.top_back_iv);
		topBackIV.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.invite_popup_top_bg));
		// An empty mobile hides its view, leaving only the title and the tips.
		if(StringUtil.isEmpty(mobile)){
			((TextView)mMenuView.findViewById(R.id.relative_mobile_tv)).setVisibility(View.GONE);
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
		// A default ColorDrawable is fully transparent; on older Android versions a non-null
		// background is what lets the focusable popup close on an outside touch or the back key.
		setBackgroundDrawable(dw);
	}

	/**
	 * 设置按钮监听
	 * 
	 * @param qqInvite
	 * @param weixinInvite
	 * @param smsInvite
	 * @param back
	 */
	public void setOnClickListener(OnClickListener qqInvite,
			OnClickListener weixinInvite, OnClickListener smsInvite, OnClickListener back) {
		// None of these listeners dismisses the popup, so the back handler must call dismiss
		// itself.
		mMenuView.findViewById(R.id.weixin).setOnClickListener(weixinInvite);
		mMenuView.findViewById(R.id.qq).setOnClickListener(qqInvite);
		mMenuView.findViewById(R.id.sms).setOnClickListener(smsInvite);
		mMenuView.findViewById(R.id.back_tv).setOnClickListener(back);
	}

}
