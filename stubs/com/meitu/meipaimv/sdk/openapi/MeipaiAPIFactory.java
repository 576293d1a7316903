/*
 * Stand-in for the Meipai share SDK's factory (com.meitu.meipaimv.sdk.openapi.MeipaiAPIFactory).
 * The API it makes checks whether the Meipai app is installed and hands the video to it with a
 * plain ACTION_SEND intent.
 */
package com.meitu.meipaimv.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;

import java.io.File;

public class MeipaiAPIFactory {

    private static final String MEIPAI_PACKAGE = "com.meitu.meipaimv";

    public static IMeipaiAPI createMeipaiApi(final Context context, String appKey) {
        return new IMeipaiAPI() {
            @Override
            public boolean isMeipaiAppSupportAPI() {
                try {
                    context.getPackageManager().getPackageInfo(MEIPAI_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendRequest(Activity activity, MeipaiSendMessageRequest request) {
                MeipaiMessage message = request.getMessage();
                if (message == null || message.getMediaObject() == null) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(MEIPAI_PACKAGE);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(message.getMediaObject().videoPath)));
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (RuntimeException e) {
                    // no matching activity, or the file URI is refused
                    return false;
                }
            }
        };
    }
}
