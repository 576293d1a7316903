/*
 * Stand-in for Umeng push's registrar (com.umeng.message.UmengRegistrar). The device token is
 * made on this device: a random id created on first use and kept in SharedPreferences.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class UmengRegistrar {

    private static final String PREFS = "umeng_push_stub";
    private static final String KEY_TOKEN = "device_token";

    public static synchronized String getRegistrationId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString(KEY_TOKEN, null);
        if (token == null) {
            // 33 random bytes give a 44-character token, the length of a real one.
            byte[] bytes = new byte[33];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
            sp.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
