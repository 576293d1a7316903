/*
 * Holds the application IDs and keys for WeChat, QQ, Sina Weibo and Bugly as public compile-time
 * String constants, which Java inlines into any class that reads them.
 */
package com.brirenix.share;

public class AppID {

	//微信
	public static final  String Weixin_APP_ID="YOUR_WEIXIN_APP_ID";
	public static final  String Weixin_APP_KEY="YOUR_WEIXIN_APP_KEY";
	
	//QQ APP ID
	public static final  String QQ_APP_ID = "YOUR_QQ_APP_ID";
	public static final  String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
	
	//sina APP KEY
	public static final  String SINA_APP_SECRET = "YOUR_SINA_APP_SECRET";
	public static final  String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	
	//bugly
	public static final String Bugly_App_ID="YOUR_BUGLY_APP_ID";
	public static final String Bugly_App_KEY="YOUR_BUGLY_APP_KEY";
}
