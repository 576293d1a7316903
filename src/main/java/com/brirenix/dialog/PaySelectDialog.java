/*
 * Offers two payment choices in one dialog: create() inflates dialog_pay_select and makes
 * alipay_ll and wxpay_ll each run its own Runnable, if one is set, and then dismiss. show() and
 * dismiss() keep a showing flag that getDialogState() returns. The callbacks are read from the
 * Builder at click time, so setting one after create() still takes effect, whereas the cancelable
 * flag is applied only inside create().
 */
package com.brirenix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralmeza.brirenix.R;

public class PaySelectDialog extends Dialog {

	public PaySelectDialog(Context context) {
		super(context);
	}

	public PaySelectDialog(Context context, int theme) {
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
		
		public Builder setCancelable(boolean canecelable) {
			this.cancelable = canecelable;
			return this;
		}
		
		private Runnable alipayCallback;
		public void setAlipayCallback(Runnable alipayCallback) {
			this.alipayCallback = alipayCallback;
		}
		
		private Runnable wxpayCallback;
		public void setWxpayCallback(Runnable wxpayCallback) {
			this.wxpayCallback = wxpayCallback;
		}
		
		public PaySelectDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final PaySelectDialog dialog = new PaySelectDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_pay_select, null);
			
			LinearLayout alipayLL = (LinearLayout) layout.findViewById(R.id.alipay_ll);
			LinearLayout wxpayLL = (LinearLayout) layout.findViewById(R.id.wxpay_ll);
			
			alipayLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A missing callback still lets the click close the dialog; the callback runs
					// before dismiss, so it sees the dialog still showing.
					if (alipayCallback != null) {
						alipayCallback.run();
					}
					dialog.dismiss();
				}
			});
			
			wxpayLL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (wxpayCallback != null) {
						wxpayCallback.run();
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
