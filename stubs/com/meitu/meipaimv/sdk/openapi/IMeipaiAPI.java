/*
 * Stand-in for the Meipai share SDK's API (com.meitu.meipaimv.sdk.openapi.IMeipaiAPI).
 */
package com.meitu.meipaimv.sdk.openapi;

import android.app.Activity;

import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;

public interface IMeipaiAPI {

    boolean isMeipaiAppSupportAPI();

    boolean sendRequest(Activity activity, MeipaiSendMessageRequest request);
}
