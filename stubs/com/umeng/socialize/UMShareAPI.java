/*
 * Stand-in for Umeng social's API (com.umeng.socialize.UMShareAPI). Sign-in with QQ, WeChat and
 * Weibo needs their apps and servers, which are not here: doOauthVerify completes with an
 * identity made on this device for the chosen platform (an openId created once per platform and
 * kept in SharedPreferences, and a fresh random access token), on the main thread.
 * The openId stays the same across sign-outs, as a platform's openId does for one user.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    private static final String PREFS = "umeng_socialize_stub";

    // Umeng's action codes for sign-in and sign-out.
    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_DELETE = 1;

    private final Context context;

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    // A fresh instance each time: it holds no state beyond the context.
    public static UMShareAPI get(Context context) {
        return new UMShareAPI(context);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "openid_" + platform.name();
        String openId = sp.getString(key, null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString(key, openId).commit();
        }
        // QQ and Weibo hand the id over as "uid", WeChat as "openid".
        final Map<String, String> data = new HashMap<String, String>();
        data.put("uid", openId);
        data.put("openid", openId);
        data.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(platform, ACTION_AUTHORIZE, data);
                }
            });
        }
    }

    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(platform, ACTION_DELETE, null);
                }
            });
        }
    }
}
