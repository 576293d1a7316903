/*
 * Shows a login choice dialog with a header image, three sign-in rows and a cancel row. Builder
 * stores one Runnable per row, and create() wires each row to run its Runnable, if set, and then
 * dismiss. show_state records whether show() has been called since the last dismiss.
 */
package com.brirenix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirenix.bitmap.BitmapGetter;
import com.ralmeza.brirenix.R;

public class LoginDialog extends Dialog {

    public static final int Dialog_UnShow = 0;
    public static final int Dialog_Showing = 1;
    private int show_state = Dialog_UnShow;

    public LoginDialog(Context context, int theme) {
        super(context, theme);
    }
    
    public LoginDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        this.show_state = Dialog_Showing;
        super.show();
    }
    
    @Override
    public void dismiss() {
        this.show_state = Dialog_UnShow;
        super.dismiss();
    }
    
    public int getDialogState() {
        return this.show_state;
    }

    public static class Builder {
        private Context context;
        /**
         * This defaults to true, so the dialog can be cancelled with the back key unless the
         * caller turns that off.
         */
        private boolean cancelable = true;
        private Runnable wxCallback;
        private Runnable qqCallback;
        private Runnable sinaCallback;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * This is the only setter that returns the builder, so only it can be chained.
         */
        public LoginDialog.Builder setCancelable(boolean canecelable) {
            this.cancelable = canecelable;
            return this;
        }

        public void setWxCallback(Runnable wxCallback) {
            this.wxCallback = wxCallback;
        }

        public void setQqCallback(Runnable qqCallback) {
            this.qqCallback = qqCallback;
        }
        
        public void setSinaCallback(Runnable sinaCallback) {
            this.sinaCallback = sinaCallback;
        }

        public LoginDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LoginDialog dialog = new LoginDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.login_popup, null);
            ImageView topBackIV = (ImageView) layout.findViewById(R.id.top_back_iv);
            // The header image is loaded as a bitmap through BitmapGetter, not set as a drawable
            // resource.
            topBackIV.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.invite_popup_top_bg));
            RelativeLayout cancelRL = (RelativeLayout) layout.findViewById(R.id.cancel_rl);
            
            // The cancel row dismisses without running any callback.
            cancelRL.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
            
            layout.findViewById(R.id.qqLayout).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (qqCallback != null) {
                        qqCallback.run();
                    }
                    dialog.dismiss();
                }
            });
            
            // The view with id smsLayout runs sinaCallback.
            layout.findViewById(R.id.smsLayout).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (sinaCallback != null) {
                        sinaCallback.run();
                    }
                    dialog.dismiss();
                }
            });
            
            layout.findViewById(R.id.weixinLayout).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (wxCallback != null) {
                        wxCallback.run();
                    }
                    // The dialog is dismissed after the callback runs, even when no callback was
                    // set.
                    dialog.dismiss();
                }
            });
            
            
            dialog.setContentView(layout);
            // The builder's cancelable value is applied after the content view is set.
            dialog.setCancelable(cancelable);
            return dialog;
        }

    }

}
