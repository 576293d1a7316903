/*
 * Customises how Umeng push messages are handled. For a notification message, an icon URL in the
 * extras leads to a picture notification built from the downloaded image, otherwise to the
 * library's default, which is also used if building throws. Custom messages are queued onto the
 * looper given at construction; there, feedback messages go to the feedback SDK, and the rest,
 * only while a baby id above 0 is set, start the daily-record detection service or upload logs
 * according to their JSON type.
 */
package com.brirenix.notification.umeng;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solderio.service.DetectService;
import com.brirenix.MyApplication;
import com.brirenix.log.LogUploadUtil;
import com.brirenix.notification.CommonNotifyUtil;
import com.brirenix.util.StringUtil;
import com.umeng.fb.push.FBMessage;
import com.umeng.fb.push.FeedbackPush;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.json.JSONObject;

public class CustomUmengMessageHandler extends UmengMessageHandler {

	Looper mLooper;
	Handler mHandler;

	public CustomUmengMessageHandler(Looper looper) {
		mLooper = looper;

		mHandler = new Handler(mLooper);
	}

	@Override
    public Notification getNotification(Context ctx, final UMessage msg) {
        Notification notification = null;
        try {
            String iconUrl = getIconInUMessage(msg.extra);

            // The image download runs synchronously inside this call, before the notification is
            // returned.
            notification = !StringUtil.isEmpty(iconUrl)
                    ? CommonNotifyUtil.notificationWithPicture(ctx, msg.title, msg.text, msg.ticker, iconUrl)
                    : super.getNotification(ctx, msg);
        } catch (Exception e) {
            notification = super.getNotification(ctx, msg);
        }

        return notification;
	}

    /**
     * Values go through JSONObject.optInt, so a numeric string converts: extras {"babyId": "12"}
     * give 12, while a missing or non-numeric value gives 0, as does any exception.
     */
    private int getBabyIdInUMessage(Map<String, String> um) {
        int babyId = 0;
        try {
            JSONObject jo = new JSONObject(um);
            babyId = jo.optInt("babyId");
        }  catch (Exception e) {

        }

        return babyId;
    }

    private int getTypeInUMessage(Map<String, String> um) {
        int type = 0;
        try {
            JSONObject jo = new JSONObject(um);
            type = jo.optInt("type");
        }  catch (Exception e) {

        }

        return type;
    }

    /**
     * A missing "icon" key gives the empty string from optString; null is returned only when
     * building the JSONObject throws.
     */
    private String getIconInUMessage(Map<String, String> um) {
        String icon = null;
        try {
            JSONObject jo = new JSONObject(um);
            icon = jo.optString("icon");
        } catch (Exception e) {

        }

        return icon;
    }

    @Override
	public void dealWithCustomMessage(final Context context, final UMessage msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// 反馈push消息
				FBMessage fb = new FBMessage(msg.custom);
				FeedbackPush push = FeedbackPush.getInstance(context);
				// A payload the feedback SDK accepts is consumed here and gets no further
				// handling.
				if (push.dealFBMessage(fb)) {
					// 该Push消息是开发者反馈消息，已被处理且不需要在应用内提示用户。
					return;
				}
                if (MyApplication.getBabyId() <= 0) {
                    return;
                }

                try {
                    // Malformed JSON throws into the empty catch, so the message is dropped;
                    // absent fields read as 0 or the empty string.
                    JSONObject jo = new JSONObject(msg.custom);
                    int babyId = jo.optInt("babyId");
                    int type = jo.optInt("type");
                    String message = jo.optString("message");

                    // For a daily record, the payload's baby id and message go to DetectService as
                    // extras along with the begin method.
                    if ( type == UmengMessageTypes.DailyRecord ) {
                        // do daily record
                        Intent intent = new Intent(context, DetectService.class);
                        intent.putExtra("com.brirenix.detect.method", "com.brirenix.detect.begin");
                        intent.putExtra("com.ralmeza.brirenix.detect.notify_when", true);
                        intent.putExtra("com.ralmeza.brirenix.detect.notify_when", true);
                        intent.putExtra("com.ralmeza.brirenix.detect.daily_baby_id", babyId);
                        intent.putExtra("com.ralmeza.brirenix.detect.daily_message", message);
                        context.startService(intent);
                    } else if ( type == UmengMessageTypes.LogUpload ) {
                        LogUploadUtil.uploadLog(babyId, null);
                    }
                } catch ( Exception e ) {

                }
			}
		});
	}



}
