/*
 * Tracks its own height changes to tell whether the on-screen keyboard is up, treating any height
 * under two thirds of the screen height as shown, and reports to an optional callback. A drop from
 * above two thirds to between one and two thirds counts as the keyboard opening, and the height
 * lost is passed on as the keyboard height.
 */
package com.brirenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brirenix.MyApplication;

/**自定义RelativeLayout获取键盘高度
 */
public class InterapteSoftInputRelativeLayout extends RelativeLayout {

	private int currentWidth;
	private int currentHeight;
	
	private IOnGetSoftInputHeightCallback onGetSoftInputHeightCallback;
	public void setOnGetSoftInputHeightCallback(
			IOnGetSoftInputHeightCallback onGetSoftInputHeightCallback) {
		this.onGetSoftInputHeightCallback = onGetSoftInputHeightCallback;
	}
	
	private int softHeight;

	public InterapteSoftInputRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public InterapteSoftInputRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InterapteSoftInputRelativeLayout(Context context) {
		super(context);
	}
	
	/**
	 * Example with an 1800 px screen: shrinking from 1700 to 1000 crosses 1200 while staying above
	 * 600, so 700 is reported as the keyboard height. onSoftChange fires on every size change, not
	 * only when the state flips.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		//屏幕高度2/3以上显示，2/3以下键盘显示
		if (oldh>MyApplication.getScreenHeight()*2/3 && h < MyApplication.getScreenHeight()*2/3 && h> MyApplication.getScreenHeight()/3) {
			softHeight = oldh - h;
			if (onGetSoftInputHeightCallback != null) {
				onGetSoftInputHeightCallback.onGetSoftInputHeight(softHeight);
			}
		}
		
		if (onGetSoftInputHeightCallback != null) {
			onGetSoftInputHeightCallback.onSoftChange(h<MyApplication.getScreenHeight()*2/3);
		}

		currentWidth = w;
		currentHeight = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * 键盘是否是显示的
	 */
	public boolean isSoftInputShow(){
		// Uses the height from the last onSizeChanged with the same two-thirds rule.
		return currentHeight< MyApplication.getScreenHeight()*2/3; 
		
	}
	
	public interface IOnGetSoftInputHeightCallback {
		/**获取到键盘的高度*/
		public void onGetSoftInputHeight(int softHeight);
		/**键盘隐藏或者显示*/
		public void onSoftChange(boolean isShow);
	}

}
