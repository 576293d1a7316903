/*
 * Handles taps on Umeng push notifications. With no baby id above 0 set, the tap falls back to the
 * library's default launch; otherwise the message text is toasted and BabyMainActivity is started
 * in a new task with the type, the baby id and one extra chosen by type. Custom actions toast the
 * payload's message field or, failing that, the raw payload.
 */
package com.brirenix.notification.umeng;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.util.StringUtil;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class CustomUmengNotificationClickHandler extends
		UmengNotificationClickHandler {

	@Override
	public void launchApp(Context context, UMessage msg) {
        try{

            if (MyApplication.getBabyId() <= 0) {
                super.launchApp(context, msg);
            } else {
                Toast.makeText(context, msg.text, Toast.LENGTH_LONG).show();

                // Both extras must be integer strings: a missing or non-numeric value makes
                // parseInt throw, the catch below swallows it, and no activity starts, though the
                // toast has already shown.
                int type = Integer.parseInt(msg.extra.get("type"));
                int babyId = Integer.parseInt(msg.extra.get("babyId"));
                Intent intent = new Intent(context, BabyMainActivity.class);
                // NEW_TASK is required when an activity is started from a context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("umeng_push_type", type);
                intent.putExtra("babyId", babyId);

                if (type == UmengMessageTypes.MissBaby){
                    intent.putExtra("text", msg.text);
                } else if (type == UmengMessageTypes.ActivityPush) {
                    String url = msg.extra.get("url");
                    intent.putExtra("url", url);
                } else if (type == UmengMessageTypes.LikeTimeLine || type == UmengMessageTypes.LikePhoto
                        || type == UmengMessageTypes.AddComment) {
                    String tid = msg.extra.get("tid");
                    // The id is read from "tid", else from "timelineId"; if both are absent the
                    // extra is put as null.
                    if(tid == null){
                        tid = msg.extra.get("timelineId");
                    }
                    intent.putExtra("tid", tid);

                } else if (type == UmengMessageTypes.ChangeBaby) {
                    String bc = msg.extra.get("bc");
                    intent.putExtra("bc", bc);
                }


                context.startActivity(intent);
            }
        } catch (Exception e) {

        }
	}

    @Override
    public void dealWithCustomAction(Context context, UMessage msg) {
        String result = msg.custom;
        if(StringUtil.isEmpty(result)){
            return;
        }

        // Example: a payload {"message":"hi"} toasts hi, while plain text that merely contains the
        // word message fails the JSON parse and is toasted whole.
        if(result.contains("message")){
            try {
                JSONObject jo = new JSONObject(result);
                String mg = jo.optString("message");
                if(!StringUtil.isEmpty(mg)){
                    Toast.makeText(context, mg, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            }

        }else{
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        }

    }

}
