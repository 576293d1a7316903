/*
 * Shows a message with a WXProgressBar that fills over about sixty seconds and then closes the
 * dialog. create() inflates dialog_wx_check_code_layout, sets the optional message and registers
 * an OnShowListener that resets the count to 60 and the position to 0, then posts a Runnable on
 * the Builder's Handler. That Runnable updates the bar, dismisses at the end and reposts itself
 * each second only while the dialog's show_state is Dialog_Showing.
 */
package com.brirenix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenix.view.WXProgressBar;
import com.ralmeza.brirenix.R;

public class WXCheckCodeDialog extends Dialog {

	public WXCheckCodeDialog(Context context) {
		super(context);
	}

	public WXCheckCodeDialog(Context context, int theme) {
        super(context, theme);
    }
	
	public static final int Dialog_UnShow = 0;
	public static final int Dialog_Showing = 1;
	private int show_state = Dialog_UnShow;
	
	@Override
	public void show() {
		show_state = Dialog_Showing;
		super.show();
	}
	
	@Override
	public void dismiss() {
		show_state = Dialog_UnShow;
		super.dismiss();
	}
	
	public int getDialogState(){
		return show_state;
	}
	
	public static class Builder {
		private Context context;
		private boolean cancelable = true;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}
		
		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}
		
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}
		
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}	
		
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}
		
		private String message;
		private String title;
		private WXProgressBar wxPb;
		
		/**
		 * Created together with the Builder, so the Builder must be constructed on a thread with a
		 * Looper; every tick runs on that thread.
		 */
		final private Handler handler = new Handler();
		private Runnable runnable;
		
		public WXCheckCodeDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final WXCheckCodeDialog dialog = new WXCheckCodeDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_wx_check_code_layout, null);
			
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			if (message != null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			}
			
			wxPb = (WXProgressBar) layout.findViewById(R.id.wx_pb);
			
			dialog.setContentView(layout);
			dialog.setCancelable(cancelable);
			
			// Counts down once per second and closes the dialog when the count is reached
			runnable = new Runnable() {
				@Override
				public void run() {
					// Trace: ticks run with current at 0, 1 and so on up to 60; at 60 the bar is
					// full and dismiss() sets show_state to Dialog_UnShow, so after current
					// becomes 61 nothing is reposted. A tick already queued when the dialog is
					// dismissed early still runs once and then stops.
					wxPb.setProgress(current, count);
					if (current == count) {
						dialog.dismiss();
					}
					current ++;
					if (dialog.show_state == Dialog_Showing) {
						handler.postDelayed(runnable, 1000);
					}
				}
			};
			
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					count = 60;
					current = 0;
					handler.post(runnable);
				}
			});
			
			return dialog;
		}
		
		int count = 0;
		int current = 0;
	}
}
