/*
 * Builds and posts the app's local notifications. The two posting methods cancel any notification
 * already shown under the given id, use the app's launch intent when no intent is passed, and post
 * with auto-cancel so a tap dismisses it. One uses the standard text layout with optional sound,
 * the other a custom layout holding a bitmap. A third method downloads an image URL into a
 * custom-layout notification and returns it unposted, for the push message handler to show.
 */
package com.brirenix.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.brirenix.activity.BabyMainActivity;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.io.File;
import java.util.Calendar;

public class CommonNotifyUtil {

    public static void showNotifycation(Context context, String title, String content, Intent intent, int id, boolean sound){

        // Cancelling first means a call with an id already in use removes the old notification and
        // posts the new one afresh instead of updating it in place.
        cancelNotifycation(context, id);

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent _intent = null;
        if ( intent == null ) {
            _intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }

        // With request code 0, an existing matching PendingIntent is reused. Intents that differ
        // only in extras match, so FLAG_UPDATE_CURRENT replaces the earlier extras with the new ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0,
                intent == null ? _intent : intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
            .setTicker(title)
            .setContentTitle(title)
            .setContentText(content)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(contentIntent);
        Notification notification = builder.build();

        // Sound is attached only when the caller asks for it and the clock is outside quiet hours;
        // otherwise no sound is set on the notification.
        if ( sound && !isSlient() ) {
            notification.sound=Uri.parse("android.resource://"+context.getPackageName()+"/2131099654");
        }
        // Plain assignment replaces any flags the builder set, so auto-cancel is the only flag
        // left on the posted notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        nm.notify(id, notification);
    }

    /**
     * Fixed ids callers can pass to the posting methods, so that a later post or cancel with the
     * same id reaches the same notification.
     */
    public static final int DetectNotifyId = 10;
    public static final int UploadId = 20;

    public static void showNotificationWithPicture(Context context, String title, String content, Intent intent, int id, Bitmap bitmap, boolean sound) {

        cancelNotifycation(context, id);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.bbc_custom_notification);
        remoteViews.setTextViewText(R.id.bbc_notification_title, title);
        remoteViews.setTextViewText(R.id.bbc_notification_title_small, content);
        remoteViews.setImageViewBitmap(R.id.imgv_0, bitmap);

        Intent _intent = null;
        if ( intent == null ) {
            _intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }


        // With flags 0, a matching PendingIntent that already exists is returned unchanged, so it
        // keeps the extras of the intent that first created it.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0,
                intent == null ? _intent : intent,
                0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Notification notification = builder.setContent(remoteViews).setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent).setTicker(title)
                .build();

        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        nm.notify(id, notification);
    }

    /**
     * Downloads the icon into a temporary file, decodes it and deletes the file, then builds an
     * auto-cancel, vibrating notification that opens BabyMainActivity; any exception on the way
     * yields null instead of a notification.
     */
    public static Notification notificationWithPicture(Context mContext, String title, String text, String ticker, String iconUrl){
        Notification notification = null;
        try {

            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                    R.layout.bbc_custom_notification);
            remoteViews.setTextViewText(R.id.bbc_notification_title, title);
            remoteViews.setTextViewText(R.id.bbc_notification_title_small, text);
            // A random UUID file name keeps each call's download apart from any other running at
            // the same time.
            String thumbPath = Storages.photoPath + File.separator + StringUtil.genUUID() + ".jpg";
            FileUtil.downFileToCache(iconUrl, thumbPath);
            Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(thumbPath, 200);
            remoteViews.setImageViewBitmap(R.id.imgv_0, bitmap);

            // The bitmap is already decoded into memory and handed to the RemoteViews, so the
            // temporary file can be deleted before the notification is built.
            File icon = new File(thumbPath);
            icon.delete();

            Intent intent = new Intent(mContext, BabyMainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    0, intent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

            notification = builder.setContent(remoteViews).setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(contentIntent).setTicker(ticker)
                    .build();

            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } catch ( Exception e ) {
            notification = null;
        }

        return notification;
    }

    public static void cancelNotifycation(Context context, int notifycation_id) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notifycation_id);
    }

    // Quiet hours: from 20:30 to 05:30
    private static boolean isSlient() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // Worked cases: 20:29 is not quiet, 20:30 and 23:10 are, 04:59 is, 05:30 still is because
        // the minute test is inclusive, and 05:31 is not.
        return hour > 20 || hour < 5 || (hour == 20 && min >= 30) || (hour == 5 && min <= 30);
    }

}
