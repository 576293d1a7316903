/*
 * Receives a social login's outcome: user id, access token and platform name, or an error.
 */
package com.brirenix.share;

/**
 * 授权回调
 *
 */
public interface AuthSuccessCallback {

	void callback(String uid,String access,String platform);
	
	void onstart();
	
	void onerror();
}
