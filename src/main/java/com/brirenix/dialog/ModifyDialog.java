/*
 * Shows a date picker and a 24-hour time picker seeded from a millisecond timestamp, and reports
 * the picked moment back as milliseconds. The Builder keeps the start time both as currentTime and
 * as a Calendar; create() inflates dialog_modify, seeds the pickers from that Calendar and wires
 * two buttons. negativeButton rebuilds a Calendar from currentTime, overwrites year, month, day,
 * hour and minute with the picker values and hands the result to ModifyCallback, while
 * positiveButton only closes. setCurrentTime() must run before create(), which dereferences
 * calendar.
 */
package com.brirenix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ralmeza.brirenix.R;

import java.util.Calendar;

public class ModifyDialog extends Dialog {

	public static final int Dialog_UnShow = 0;
	public static final int Dialog_Showing = 1;
	private int show_state = Dialog_UnShow;
	
	public ModifyDialog(Context context) {
		super(context);
	}

	public ModifyDialog(Context context, int theme) {
		super(context, theme);
	}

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
	
	public interface ModifyCallback {
		void callback(long time);
	}
	
	public static class Builder implements TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener{

		private Context context;
		private boolean cancelable = true;
		
		private Calendar calendar;
		/**
		 * Kept apart from calendar so the result keeps the start time's seconds and milliseconds;
		 * only the fields read from the pickers are overwritten.
		 */
		private long currentTime;
		
		public Builder(Context context) {
			this.context = context;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}
		
		private ModifyCallback modifyCallback;
		public void setModifyCallback(ModifyCallback modifyCallback) {
			this.modifyCallback = modifyCallback;
		}
		
		public void setCurrentTime(long currentTimeMillis) {
			this.currentTime = currentTimeMillis;
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(currentTimeMillis);
		}
		
		public ModifyDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ModifyDialog dialog = new ModifyDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_modify, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datepicker);
			final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timepicker);
			timePicker.setIs24HourView(true);
			
			Button positiveBtn = (Button) layout.findViewById(R.id.positiveButton);
			Button negativeBtn = (Button) layout.findViewById(R.id.negativeButton);
			positiveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			
			negativeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Focus is cleared before reading so that a picker field still being edited
					// has its typed value applied to the picker.
					timePicker.clearFocus();
					datePicker.clearFocus();
					if (modifyCallback != null) {
						Calendar gc = Calendar.getInstance();
						gc.setTimeInMillis(currentTime);
						// Example: a start time of 10:15:42 with the time picker at 09:30 yields
						// 09:30:42 on the picked day. Month is 0-based in both DatePicker and
						// Calendar, so it passes through unchanged.
						gc.set(Calendar.YEAR, datePicker.getYear());
						gc.set(Calendar.MONTH, datePicker.getMonth());
						gc.set(Calendar.DATE, datePicker.getDayOfMonth());
						gc.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
						gc.set(Calendar.MINUTE, timePicker.getCurrentMinute());
						modifyCallback.callback(gc.getTimeInMillis());
					}
					dialog.dismiss();
				}
			});
			
			// The Builder itself is passed as the listener, and both listener methods are empty,
			// so picker values are read only when the button is pressed.
			timePicker.setOnTimeChangedListener(this);
			datePicker.init(calendar.get(Calendar.YEAR),
	                calendar.get(Calendar.MONTH),
	                calendar.get(Calendar.DATE), this);
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			
			dialog.setCancelable(cancelable);
			return dialog;
		}

		@Override
		public void onDateChanged(DatePicker arg0, int arg1, int arg2, int arg3) {
			
		}

		@Override
		public void onTimeChanged(TimePicker arg0, int arg1, int arg2) {
			
		}

	}
}
