package com.brirenix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralmeza.brirenix.R;

/**
 * The app's own waiting dialog: a spinner and a message. Not android.app.ProgressDialog.
 */
public class ProgressDialog extends Dialog {

	public ProgressDialog(Context context) {
		super(context);
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String message;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * A null message shows no text. Cancelability is left to the caller.
		 */
		public ProgressDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ProgressDialog dialog = new ProgressDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_progress, null);
			((TextView) layout.findViewById(R.id.message)).setText(message == null ? "" : message);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
