package com.brirenix.dialog;

import android.content.Context;

import com.ralmeza.brirenix.R;

/**
 * Message dialog with an optional title and up to two buttons, positive on the left: the
 * WXDialog under the name DialogUtil.getStringDialog uses.
 */
public class CustomDialog extends WXDialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder extends WXDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public CustomDialog create() {
			return build(new CustomDialog(context, R.style.Dialog));
		}
	}
}
