/*
 * Edits a photo description in a dialog with an EditText and opens the soft keyboard shortly after
 * the dialog shows. The Builder inflates dialog_photo_description_edit, prefills the text, hands
 * the EditText to the dialog through setEt(), and wires positive_rl to pass the text to Callback
 * and negative_rl to just close. The dialog uses that EditText to request focus and the keyboard
 * in show(), and disables it in dismiss() and cancel().
 */
package com.brirenix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brirenix.diary.DiaryModle;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class PhotoDescriptionEditDialog extends Dialog {

	public PhotoDescriptionEditDialog(Context context) {
		super(context);
	}

	public PhotoDescriptionEditDialog(Context context, int theme) {
        super(context, theme);
    }
	
	/**
	 * Must be set before show(), since showKeyBord() uses it without a null check; dismiss() and
	 * cancel() tolerate null.
	 */
	private EditText et;
	public void setEt(EditText et) {
		this.et = et;
	}
	
	public static final int Dialog_UnShow = 0;
	public static final int Dialog_Showing = 1;
	private int show_state = Dialog_UnShow;
	
	@Override
	public void show() {
		show_state = Dialog_Showing;
		super.show();
		
		// The Handler binds to the calling thread's Looper, so show() must run on a thread that
		// has one, normally the UI thread; the 200 ms delay places the focus and keyboard request
		// after the window has been shown.
		Handler handler = new Handler();
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyBord();
			}
		}, 200);
	}
	
	private void showKeyBord() {
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.requestFocus();
		
		InputMethodManager inputManager = (InputMethodManager)et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		inputManager.showSoftInput(et, 0); 
	}
	
	@Override
	public void dismiss() {
		if (et != null) {
			et.setEnabled(false);
		}
		show_state = Dialog_UnShow;
		super.dismiss();
	}
	
	@Override
	public void cancel() {
		if (et != null) {
			et.setEnabled(false);
		}
		super.cancel();
	}
	
	public int getDialogState(){
		return show_state;
	}
	
	public static class Builder {
		private Context context;
		private boolean cancelable = true;
		private String descriptionString;
		/**
		 * Passed straight to setTextColor in create(), so it stays 0 unless setTextColor() is
		 * called.
		 */
		private int textColor;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public void setDescriptionString (String descriptionString) {
			this.descriptionString = descriptionString;
		}
		
		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}
		
		private Callback callback;
		public void setCallback(Callback callback) {
			this.callback = callback;
		}
		
		public void setTextColor(int color) {
			textColor = color;
		}
		
		public PhotoDescriptionEditDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final PhotoDescriptionEditDialog dialog = new PhotoDescriptionEditDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_photo_description_edit, null);
			final EditText et = (EditText) layout.findViewById(R.id.description_et);
			dialog.setEt(et);
			et.setTextColor(textColor);
			
			RelativeLayout pos = (RelativeLayout) layout.findViewById(R.id.positive_rl);
			RelativeLayout neg = (RelativeLayout) layout.findViewById(R.id.negative_rl);
			
			// Null, empty or DiaryModle.DefaultText all prefill an empty field; any other text is
			// shown with the cursor after its last character through setSelection(s.length()).
			String s =  StringUtil.isEmpty(this.descriptionString)?"":this.descriptionString;
			if(!StringUtil.isEmpty(this.descriptionString) && StringUtil.equal(descriptionString, DiaryModle.DefaultText)){
				s = "";
			}
			
			et.setText(s);
			et.setSelection(s.length());
			
			pos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (callback != null) {
						// The text is read at click time, so the callback gets what the user
						// typed, not the prefilled value.
						callback.callback(et.getText().toString());
					}
					dialog.dismiss();
				}
			});
			
			neg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			
			dialog.setContentView(layout);
			dialog.setCancelable(cancelable);
			return dialog;
		}
	}
	
	public interface Callback {
		void callback(String text);
	}
}
