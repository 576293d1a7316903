/*
 * Shows a full-screen popup that reports progress while a video effect is produced, then lets the
 * user share the result. The host calls setProcess or setProcessMsg while the work runs and
 * setComplete when it ends. Only setComplete enables the share button. Share calls back into the
 * host, so the popup must be built with a CoolVideoSaveResultActivity.
 */
package com.brirenix.popupwind;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirenix.coolvideo.CoolVideoSaveResultActivity;
import com.brirenix.view.CoolProgressView;
import com.ralmeza.brirenix.R;

public class CoolVideoSharePopup extends PopupWindow {

	private CoolProgressView progressPV;
	private TextView processTV;
	private Button shareBtn;
	private Button cancelBtn;
	
	/**
	 * context
	 */
	private Activity context = null;
	/**
	 * LayoutInflater
	 */
	LayoutInflater inflater = null;
	private View mMenuView;
		
	public CoolVideoSharePopup(Activity context) {
		super();
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.cool_video_share_popup, null);
		setContentView(mMenuView);
		setViews();
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setFocusable(true);
		setAnimationStyle(R.style.AppBaseTheme);
		// A ColorDrawable created without a color is fully transparent, so nothing is painted
		// behind the inflated layout.
		ColorDrawable dw = new ColorDrawable();
		setBackgroundDrawable(dw);
	}
	
	private void setViews(){
		processTV = (TextView)mMenuView.findViewById(R.id.process_tv);
		progressPV = (CoolProgressView)mMenuView.findViewById(R.id.process_pv);
		cancelBtn = (Button)mMenuView.findViewById(R.id.cancelButton);
		shareBtn = (Button)mMenuView.findViewById(R.id.shareButton);
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The cast throws ClassCastException if the popup was created with any other Activity.
		shareBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((CoolVideoSaveResultActivity)context).shareVideo();
			}
		});
		// Share stays disabled until setComplete runs, so it cannot be tapped before processing
		// ends.
		shareBtn.setEnabled(false);
	}
	
	/**
	 * The value is treated as a percentage of 100. For example, setProcess(42) writes 42 followed
	 * by % into the label and fills the bar to 42 of a maximum of 100.
	 */
	public void setProcess(int progress){
		if (processTV == null || progressPV == null){
			return;
		}
		processTV.setText("生成特效中"+progress+"%");
		progressPV.setProgress(progress, 100l);
	}
	
	public void setProcessMsg(String msg){
		if (processTV == null || progressPV == null){
			return;
		}
		processTV.setText(msg);
	}
	
	public void setComplete(){
		processTV.setText("特效完成啦！");
		shareBtn.setTextColor(0xFFFF5D6C);
		shareBtn.setEnabled(true);
	}
}
