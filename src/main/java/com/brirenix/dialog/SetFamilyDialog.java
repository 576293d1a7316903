/*
 * Shows an invitation dialog with two image views, an HTML-styled message and two buttons. The
 * Builder's create() inflates set_family_popup, loads the gift image and the top background from
 * drawables, renders a fixed HTML string into invite_activity_tv, and wires btn_open_now and
 * btn_ignore to run their Runnables, if set, and then dismiss. show() and dismiss() keep a showing
 * flag that getDialogState() returns.
 */
package com.brirenix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.ralmeza.brirenix.R;

public class SetFamilyDialog extends Dialog {

	public SetFamilyDialog(Context context) {
		super(context);
	}

	public SetFamilyDialog(Context context, int theme) {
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
		private String babyName = "";
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setCancelable(boolean canecelable) {
			this.cancelable = canecelable;
			return this;
		}
		
		private Runnable openCallback;
		public void setOpenCallback(Runnable openCallback) {
			this.openCallback = openCallback;
		}
		
		private Runnable ignoreCallback;
		public void setIgnoreCallback(Runnable ignoreCallback) {
			this.ignoreCallback = ignoreCallback;
		}
		
		public void setBabyName(String name) {
			this.babyName = name;
		}
		
		public SetFamilyDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final SetFamilyDialog dialog = new SetFamilyDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.set_family_popup, null);
			
			ImageView giftIV = (ImageView) layout.findViewById(R.id.invite_gift_iv);
			ImageView topBackIV = (ImageView) layout.findViewById(R.id.top_back_iv);
			
			// The gift bitmap is decoded as RGB_565 and applied only when
			// CommonBitmapUtil.isUsable accepts it, otherwise the layout's own image stays; the
			// background bitmap is applied without that check.
			Bitmap bm = CommonBitmapUtil.getRGB_565Bitmap(context, R.drawable.invite_others_gift);
			if (CommonBitmapUtil.isUsable(bm))
				giftIV.setImageBitmap(bm);
			bm = BitmapGetter.getResourceBitmap(context, R.drawable.invite_popup_top_bg);
			topBackIV.setImageBitmap(bm);
			
			TextView inviteGiftTV = (TextView) layout.findViewById(R.id.invite_activity_tv);
			
			// Html.fromHtml turns the font tag into a colored span, so part of the sentence is
			// drawn in #ff5d6c.
			String source = "现在开通2个以上家人账号，即有机会获得<font color='#ff5d6c'>精美宝宝餐具六件套</font>哦!";
			inviteGiftTV.setText(Html.fromHtml(source));
			
			View openButton = layout.findViewById(R.id.btn_open_now);
			// Both listeners read openCallback and ignoreCallback from the Builder at click time;
			// each click runs its callback, if any, and then closes the dialog.
			openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (openCallback != null) {
						openCallback.run();
					}
					dialog.dismiss();
				}
			});
			
			View ignoreButton = layout.findViewById(R.id.btn_ignore);
			ignoreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (ignoreCallback != null) {
						ignoreCallback.run();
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
