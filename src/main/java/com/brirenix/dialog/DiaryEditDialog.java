/*
 * Builds and runs a dialog for editing diary text. Builder.create inflates the layout, fills the
 * EditText with the current text unless it is empty or the default text, and wires the positive
 * button to pass the text to the Callback and the negative button to only dismiss. The dialog
 * keeps the EditText, enables it and opens the soft keyboard shortly after show(), and disables it
 * on dismiss or cancel. show_state tracks whether show() has been called since the last dismiss.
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

public class DiaryEditDialog extends Dialog{

	public static final int Dialog_UnShow=0;
	public static final int Dialog_Showing=1;
	/**
	 * Set to Dialog_Showing in show() and back to Dialog_UnShow in dismiss(). getDialogState reads
	 * it.
	 */
	private int show_state=Dialog_UnShow;
	private EditText et;
	
	public DiaryEditDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public DiaryEditDialog(Context context) {
		super(context);
	}
	
	/**
	 * Must be called before show(), because showKeyBord uses et without a null check.
	 * Builder.create does this.
	 */
	public void setEt(EditText et) {
		this.et = et;
	}
	
	@Override
	public void show() {
		this.show_state = Dialog_Showing;
		super.show();
		// The Handler posts to the looper of the thread that calls show(). The 200 ms delay lets
		// the window appear before focus and the keyboard are requested.
		final Handler hander = new Handler();
		hander.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyBord();
			}
		}, 200);
	}

	private void showKeyBord() {
		// The field is disabled on dismiss, so it is enabled again here before focus is requested.
		et.setEnabled(true);
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(et, 0);
	}
	
	@Override
	public void dismiss() {
		if(et != null) {
			et.setEnabled(false);
		}
		this.show_state = Dialog_UnShow;
		super.dismiss();
	}
	
	@Override
	public void cancel() {
		if(et != null) {
			et.setEnabled(false);
		}
		super.cancel();
	}
	
	public int getDialogState() {
		return this.show_state;
	}
	
	public interface Callback {
		public void callback(String value);
	}
	
	public static class Builder {
	    private Context context;
	    /**
	     * This defaults to true, unlike ListDialog.Builder, which defaults to false.
	     */
	    private boolean cancelable = true;
	    private String diaryString;
	    private Callback callback;
	    private int textColor;
	    private String hintString;
	    
	    public Builder(Context context) {
	        this.context = context;
	    }
	    
	    public void setDiaryString(String diaryString) {
	    	this.diaryString = diaryString;
	    }
	    
	    public void setCancelable(
	            boolean cancelable) {
	        this.cancelable = cancelable;
	    }

	    public void setCallback(Callback callback) {
			this.callback = callback;
		}
	    public void setTextColor(int textColor) {
			this.textColor = textColor;
		}
	    public void setHintString(String hint) {
	    	this.hintString = hint;
	    }
	    
	    public DiaryEditDialog create() {
	        LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final DiaryEditDialog dialog = new DiaryEditDialog(context,R.style.Dialog);
	        View layout = inflater.inflate(R.layout.dialog_diary_edit_new, null);
	        final EditText et = (EditText) layout.findViewById(R.id.diary_et);
	        dialog.setEt(et);
	        et.setTextColor(textColor);
	        RelativeLayout pos = (RelativeLayout) layout.findViewById(R.id.positive_rl);
	        RelativeLayout neg = (RelativeLayout) layout.findViewById(R.id.negative_rl);
	        // Treats both an empty string and DiaryModle.DefaultText as having no text, so the
	        // default text is never shown as editable content.
	        String value = "";
	        if (StringUtil.isEmpty(diaryString)) {
	        	value = "";
			} else if(StringUtil.equal(this.diaryString, DiaryModle.DefaultText))  {
				value = "";
			} else {
				value = this.diaryString;
			}
	        et.setText(value);
	        // Puts the cursor at the end of the prefilled text.
	        et.setSelection(value.length());
	        if (!StringUtil.isEmpty(hintString)) {
				// If the text equals the hint, the field is cleared so that the hint shows instead
				// of identical typed text.
				if (StringUtil.equal(hintString, value)) {
	        		et.setText("");
				}
	        	et.setHint(hintString);
			}
			pos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(callback != null) {
						// Reads the text at click time, so the callback receives the user's edits.
						// The dialog is dismissed even when no callback is set.
						callback.callback(et.getText().toString());
					}
					dialog.dismiss();
				}
			});
			// Negative dismisses without calling the callback, so the edits are dropped.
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
}
