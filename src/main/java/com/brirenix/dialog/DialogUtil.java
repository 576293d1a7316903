/*
 * Factory methods for the app's dialogs. Each method creates the matching Builder, passes its
 * arguments to the builder setters, and returns the result of create(), so callers get a fully
 * wired dialog that they still have to show themselves. No state is kept between calls.
 */
package com.brirenix.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    /**
     * Builds a two-button dialog with a title and a message. The listeners are handed straight to
     * the builder's positive and negative buttons.
     */
    public static CustomDialog getStringDialog(Activity context, String title, String msg, String okButtonString, String cancelButtonString, 
            final DialogInterface.OnClickListener okButtonClickListener, final DialogInterface.OnClickListener cancelButtonClickListener){
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setPositiveButton(okButtonString, okButtonClickListener);
        builder.setNegativeButton(cancelButtonString, cancelButtonClickListener);
        return builder.create();
    }
    
    /**
     * Unlike the other factories, this sets cancelability on the created dialog rather than on the
     * builder.
     */
    public static ProgressDialog getProgressDialog(Activity context, String msg, boolean cancelable) {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(context);
        builder.setMessage(msg);
        ProgressDialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        return dialog;
    }
    
    /**
     * This takes a plain Context instead of an Activity. setCancelable is chained on the builder
     * after setMessage.
     */
    public static WXDialog getWXStringDialog(Context context, String title, String msg, String okButtonString, String cancelButtonString, 
            final DialogInterface.OnClickListener okButtonClickListener, final DialogInterface.OnClickListener cancelButtonClickListener, boolean cancelable){
        WXDialog.Builder builder = new WXDialog.Builder(context);
        builder.setMessage(msg).setCancelable(cancelable);
        builder.setTitle(title);
        builder.setPositiveButton(okButtonString, okButtonClickListener);
        builder.setNegativeButton(cancelButtonString, cancelButtonClickListener);
        return builder.create();
    }
    
    /**
     * Builds a check-code dialog from a message and the cancelable flag.
     */
    public static WXCheckCodeDialog getWXCheckCodeDialog(Activity context, String msg, boolean cancelable) {
        WXCheckCodeDialog.Builder builder = new WXCheckCodeDialog.Builder(context);
        builder.setMessage(msg);
        builder.setCancelable(cancelable);
        return builder.create();
    }
    
    /**
     * Builds an update dialog from a title, a message and the cancelable flag.
     */
    public static WXUpdateDialog getWXUpdateDialog(Activity context, String title, String msg, boolean cancelable){
        WXUpdateDialog.Builder builder = new WXUpdateDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(cancelable);
        return builder.create();
    }
    
    /**
     * currentTime is passed to the builder as a long value, and the callback is stored for the
     * dialog to call.
     */
    public static ModifyDialog getModifyDialog(Activity activity,long currentTime, ModifyDialog.ModifyCallback callback, boolean cancelable) {
        ModifyDialog.Builder build = new ModifyDialog.Builder(activity);
        build.setCurrentTime(currentTime);
        build.setCancelable(cancelable);
        build.setModifyCallback(callback);
        return build.create();
    }
    
    /**
     * contentString is the body text, and sureListener is stored through the builder's
     * setSureListener.
     */
    public static MemoryDialog getMemoryDialog(Activity context, String contentString, DialogInterface.OnClickListener sureListener, boolean cancelable) {
        MemoryDialog.Builder builder = new MemoryDialog.Builder(context);
        builder.setCancelable(cancelable);
        builder.setContentString(contentString);
        builder.setSureListener(sureListener);
        return builder.create();
    }
    
    /**
     * items must not be null, because ListDialog's create iterates over it. callbacks is matched
     * to items by index, and a row with no matching callback only dismisses the dialog.
     */
    public static ListDialog getListDialog(Context context, String title, String[] items, Runnable[] callbacks, boolean cancelable) {
        ListDialog.Builder builder = new ListDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(items);
        builder.setCallbacks(callbacks);
        builder.setCancelable(cancelable);
        return builder.create();
    }

    public static DiaryEditDialog getDiaryEditDialog(Context context, int textColor, String diaryString, String hintString, DiaryEditDialog.Callback callback, boolean cancelable) {
        DiaryEditDialog.Builder builder = new DiaryEditDialog.Builder(context);
        // Forces full alpha, so a color given without an alpha byte stays visible. For example,
        // 0x336699 becomes 0xFF336699.
        builder.setTextColor(0xFF000000 | textColor);
        builder.setDiaryString(diaryString);
        builder.setHintString(hintString);
        builder.setCallback(callback);
        builder.setCancelable(cancelable);
        return builder.create();
    }

    public static PhotoDescriptionEditDialog getDescriptionEditDialog(Context context, int textColor, String descriptionString, PhotoDescriptionEditDialog.Callback callback, boolean cancelable) {
        PhotoDescriptionEditDialog.Builder builder = new PhotoDescriptionEditDialog.Builder(context);
        // Forces full alpha on the text color, in the same way as getDiaryEditDialog.
        builder.setTextColor(0xFF000000 | textColor);
        builder.setDescriptionString(descriptionString);
        builder.setCallback(callback);
        builder.setCancelable(cancelable);
        return builder.create();
    }

    /**
     * Each Runnable is stored for its own button in LoginDialog. sinaCallback ends up on the view
     * with id smsLayout.
     */
    public static LoginDialog getLoginDialog(Context context, Runnable qqCallback, Runnable wxCallback, Runnable sinaCallback, boolean cancelable) {
        LoginDialog.Builder builder = new LoginDialog.Builder(context);
        builder.setQqCallback(qqCallback);
        builder.setWxCallback(wxCallback);
        builder.setSinaCallback(sinaCallback);
        builder.setCancelable(cancelable);
        return builder.create();
    }

    /**
     * Passes babyname to the builder along with separate callbacks for the open and ignore
     * actions.
     */
    public static SetFamilyDialog getSetFamilyDialog(Context context, String babyname, Runnable openCallback, Runnable ignoreCallback, boolean cancelable) {
    	SetFamilyDialog.Builder builder = new SetFamilyDialog.Builder(context);
    	builder.setBabyName(babyname);
    	builder.setOpenCallback(openCallback);
    	builder.setIgnoreCallback(ignoreCallback);
    	builder.setCancelable(cancelable);
    	return builder.create();
    }
    /**
     * Stores one Runnable per payment choice, and each is called from the matching button of the
     * dialog.
     */
    public static PaySelectDialog getPaySelectDialog(Context context, Runnable alipayCallback, Runnable wxpayCallback, boolean cancelable) {
        PaySelectDialog.Builder builder = new PaySelectDialog.Builder(context);
        builder.setAlipayCallback(alipayCallback);
        builder.setWxpayCallback(wxpayCallback);
        builder.setCancelable(cancelable);
        return builder.create();
    }
}
