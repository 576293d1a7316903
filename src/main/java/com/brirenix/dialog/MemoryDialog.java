/*
 * Builds and tracks a simple notice dialog: the nested Builder collects a cancelable flag, content
 * text and a confirm listener, and create() inflates dialog_memory, wires its views and returns an
 * unshown MemoryDialog. The dialog overrides show() and dismiss() only to record a showing flag,
 * which callers read through getDialogState(). The content text and cancelable flag are applied
 * inside create(), while sureListener is read from the Builder each time the go view is clicked.
 */
package com.brirenix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class MemoryDialog extends Dialog {

	public MemoryDialog(Context context) {
		super(context);
	}

	public MemoryDialog(Context context, int theme) {
        super(context, theme);
    }
	
	public static final int Dialog_UnShow = 0;
	public static final int Dialog_Showing = 1;
	/**
	 * Starts as Dialog_UnShow, becomes Dialog_Showing in show() and returns to Dialog_UnShow in
	 * dismiss(); each is set before the super call, so the flag is already current when framework
	 * callbacks run.
	 */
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
		private String contentString;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}
		
		/**
		 * A null or empty string leaves the layout's own text in content_tv, because create()
		 * calls setText only when StringUtil.isEmpty reports false.
		 */
		public void setContentString(String content) {
			this.contentString = content;
		}
		
		private android.content.DialogInterface.OnClickListener sureListener;
		public void setSureListener(android.content.DialogInterface.OnClickListener sureListener) {
			this.sureListener = sureListener;
		}
		
		
		public MemoryDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final MemoryDialog dialog = new MemoryDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_memory, null);
			
			ImageView dismissIV = (ImageView) layout.findViewById(R.id.dismiss_iv);
			TextView contentTV = (TextView) layout.findViewById(R.id.content_tv);
			ImageView iconIV = (ImageView) layout.findViewById(R.id.memory_icon);
			
			
			Bitmap b = CommonBitmapUtil.getRGB_565Bitmap(context, R.drawable.memory_dialog_icon);
			iconIV.setImageBitmap(b);
			
			TextView goTV = (TextView) layout.findViewById(R.id.go_tv);
			
			dismissIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			
			if (!StringUtil.isEmpty(contentString)) {
				contentTV.setText(this.contentString);
			}
			
			// Runs the confirm listener first with BUTTON_POSITIVE as the button id, then closes
			// the dialog whether or not a listener was set.
			goTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (sureListener != null) {
						sureListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
					dialog.dismiss();
				}
			});
			
			dialog.setContentView(layout);
			dialog.setCancelable(cancelable);
			return dialog;
		}
	}
}
