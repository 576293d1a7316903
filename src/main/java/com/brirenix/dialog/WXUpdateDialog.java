/*
 * Builds a message dialog with a WXProgressBar and leaves its views public on the dialog, so
 * callers can update the text and progress after create(). The Builder takes a title and a message
 * as strings or resource ids, inflates dialog_wx_update_layout and stores the message TextView and
 * the progress bar in msgTV and wxPb. show() and dismiss() record a showing flag that
 * getDialogState() returns.
 */
package com.brirenix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenix.util.StringUtil;
import com.brirenix.view.WXProgressBar;
import com.ralmeza.brirenix.R;

public class WXUpdateDialog extends Dialog {

	public WXUpdateDialog(Context context) {
		super(context);
	}

	public WXUpdateDialog(Context context, int theme) {
        super(context, theme);
    }
	
	public static final int Dialog_UnShow = 0;
	public static final int Dialog_Showing = 1;
	private int show_state = Dialog_UnShow;
	/**
	 * Filled only by Builder.create(); both stay null on a dialog built with the constructors
	 * directly.
	 */
	public TextView msgTV;
	public WXProgressBar wxPb;
	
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
			// Resource ids are resolved at once through context.getText and cast to String.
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
		
		public WXUpdateDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final WXUpdateDialog dialog = new WXUpdateDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_wx_update_layout, null);
			
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			TextView titleTV = (TextView) layout.findViewById(R.id.title);
			dialog.msgTV = (TextView) layout.findViewById(R.id.message);
			
			// An empty or null title keeps the layout's own title text, whereas a null message
			// sets the message view to an empty string.
			if (!StringUtil.isEmpty(title)) {
				titleTV.setText(title);
			}
			if (message != null) {
				dialog.msgTV.setText(message);
			}else dialog.msgTV.setText("");
			
			dialog.wxPb = (WXProgressBar) layout.findViewById(R.id.wx_pb);
			
			dialog.setContentView(layout);
			dialog.setCancelable(cancelable);
			
			return dialog;
		}
		
		int count = 0;
		int current = 0;
	}
}
