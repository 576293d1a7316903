/*
 * Authorizes the user with WeChat through Umeng's UMShareAPI and reports the identity and access
 * token, tagged "wechat", to an AuthSuccessCallback. Unlike the QQ and Sina wrappers, it takes the
 * identity from the "openid" key of the result map. The constructor's Context must be an Activity,
 * as auth and unAuth cast it. setCallback must come before auth for results to reach anything
 * beyond toasts.
 */
package com.brirenix.share;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.brirenix.db.SharedPrefer;
import com.brirenix.util.StringUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class WinxinShare {

	private static final String PLATFORM="wechat";
	
	private static final String TAG = "WinxinShare";
	
	private AuthSuccessCallback callback;
	
	private final  SHARE_MEDIA MEDIA = SHARE_MEDIA.WEIXIN;
	
	private UMShareAPI mShareAPI = null;
	
	private String uid; 
	
	private String accessToken;

	private Context context;
	
	public WinxinShare(Context c){
		this.context=c;
		mShareAPI = UMShareAPI.get(c);
	}
	
	public void auth(){
      mShareAPI.doOauthVerify((Activity) context, MEDIA, new UMAuthListener() {
			@Override
			public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
				   // A result map without a non-empty "openid" counts as a failure, even when
				   // other keys are present.
				   if(map!=null&&!TextUtils.isEmpty(map.get("openid"))){
					   uid=map.get("openid");
					   accessToken=map.get("access_token");
					   SharedPrefer.setString("openId", uid);
					   Toast.makeText(context, "授权成功", Toast.LENGTH_SHORT).show();
					   // With an openid present but no access_token, the success toast and the
					   // openId write still happen before onerror.
					   if(!StringUtil.isEmpty(uid)&&!StringUtil.isEmpty(accessToken)){ if(callback!=null) callback.callback(uid, accessToken,PLATFORM); }
					   else if(callback!=null) callback.onerror();
				   }else{
					   Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();
					   if(callback!=null) callback.onerror();
				   }
			}

			@Override
			public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
				if(callback!=null) callback.onerror();
			}

			@Override
			public void onCancel(SHARE_MEDIA share_media, int action) {
				if(callback!=null) callback.onerror();
			}
		});
	}

	/**
	 * Revocation results are discarded, and the stored openId stays in SharedPrefer.
	 */
	public void unAuth(){
		mShareAPI.deleteOauth((Activity) context, MEDIA, new UMAuthListener() {
			@Override
			public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
			}

			@Override
			public void onError(SHARE_MEDIA share_media, int action,	Throwable throwable) {
			}

			@Override
			public void onCancel(SHARE_MEDIA share_media, int action) {
			}
		});
	}

	public void setCallback(AuthSuccessCallback callback){
		this.callback=callback;
	}
}
