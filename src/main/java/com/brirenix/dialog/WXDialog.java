/*
 * Builds a message dialog from an inflated layout with a title, a message and two text buttons.
 * The Builder collects the texts, listeners and cancelable flag, then build fills the views. Empty
 * texts hide views, and each shown button calls its listener and then closes the dialog.
 * Subclasses reuse the filling by passing their own dialog instance to build.
 */
package com.brirenix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

/**
 * Message dialog in the WX style (like WXUpdateDialog) with an optional title and up to two buttons.
 */
public class WXDialog extends Dialog {

	public WXDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		protected Context context;
		/**
		 * Cancelable by default, so back and outside taps close the dialog unless
		 * setCancelable(false) is called.
		 */
		private boolean cancelable = true;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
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

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * A null or empty title or button text hides that view. A button calls its listener, if
		 * any, with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, then dismisses the dialog.
		 */
		public WXDialog create() {
			return build(new WXDialog(context, R.style.Dialog));
		}

		/**
		 * Generic so a subclass builder can pass its own dialog type and get that same instance
		 * back, already filled and typed.
		 */
		protected <T extends WXDialog> T build(final T dialog) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent because setContentView below attaches it to the dialog
			// window.
			View layout = inflater.inflate(R.layout.dialog_wx, null);

			TextView titleTV = (TextView) layout.findViewById(R.id.title);
			TextView messageTV = (TextView) layout.findViewById(R.id.message);
			TextView positiveTV = (TextView) layout.findViewById(R.id.positive_btn);
			TextView negativeTV = (TextView) layout.findViewById(R.id.negative_btn);

			if (StringUtil.isEmpty(title)) {
				titleTV.setVisibility(View.GONE);
			} else {
				titleTV.setText(title);
			}
			// Unlike the title, an empty message keeps its view visible.
			messageTV.setText(message == null ? "" : message);

			setButton(dialog, positiveTV, positiveButtonText, positiveButtonClickListener,
					DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, negativeTV, negativeButtonText, negativeButtonClickListener,
					DialogInterface.BUTTON_NEGATIVE);

			dialog.setContentView(layout);
			dialog.setCancelable(cancelable);
			return dialog;
		}

		/**
		 * The dialog and which are final so the click listener can capture them.
		 */
		private void setButton(final WXDialog dialog, TextView buttonTV, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (StringUtil.isEmpty(text)) {
				buttonTV.setVisibility(View.GONE);
				return;
			}
			buttonTV.setText(text);
			buttonTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before dismiss, so it still sees the dialog as shown.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					dialog.dismiss();
				}
			});
		}
	}
}
