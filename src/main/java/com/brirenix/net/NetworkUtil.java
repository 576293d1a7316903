/*
 * Classifies the device's current network into one of five integer codes and formats Wi-Fi
 * connection details as text. The parameterless methods use the application instance from
 * MyApplication as the context, so that instance must exist before they are called.
 */
package com.brirenix.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brirenix.MyApplication;

/**
 * 网络工具类
 */
public class NetworkUtil {
	
    /**
     * Returned only when the connectivity system service itself is unavailable, not when the
     * device is merely offline.
     */
    public final static int NET_NONE = 0;
    /**
     * The default result when a connectivity service exists but there is no active network, or the
     * active one is not in the CONNECTED state.
     */
    public final static int NET_UNCONNECT = 1;
    public final static int NET_WIFI = 2;
    public final static int NET_MOBILE = 3;
    public final static int NET_OTHER = 4;
    
	/**
	 * 获取网络连接的类型
	 * @param context 上下文
	 * @return 
	 * @see NET_NONE
	 * @see NET_UNCONNECT
	 * @see NET_WIFI
	 * @see NET_MOBILE
	 * @see NET_OTHER
	 */
    public static int getConnectType(Context context) {  
        // Starting from the unconnected code means every path that misses the branches below still
        // returns a defined value.
        int connectType = NET_UNCONNECT;
        ConnectivityManager connectivityManager  = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
        	// 无网络
        	connectType = NET_NONE;
        } else { 
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            // A network that is still connecting or is disconnecting counts as unconnected, not as
            // Wi-Fi or mobile.
            if (info != null  &&  info.getState() == NetworkInfo.State.CONNECTED) {
            	int type = info.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                	// wifi网络
                	connectType = NET_WIFI;
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                	//mobile 网络
                	connectType = NET_MOBILE;
                } else {
                	// 其他网络
                    connectType = NET_OTHER;
                }
            }
        }
        
        return connectType;
    } 
    
	/**
	 * 获取网络连接的类型
	 * @return 
	 * @see NET_NONE
	 * @see NET_UNCONNECT
	 * @see NET_WIFI
	 * @see NET_MOBILE
	 * @see NET_OTHER
	 */
	public static int getConnectType() {
		// Delegates to the context overload with the application instance.
		return getConnectType(MyApplication.getInstance());
	}    
    
	/**
	 * 获取wifi相关信息
	 * @return
	 */
	public static String getWifiInfo() {
		// Stays empty when Wi-Fi is off or when any step throws, because the catch below swallows
		// the exception.
		String info = "";
		try {
			WifiManager wifiManager = (WifiManager) MyApplication.getInstance().getSystemService(Context.WIFI_SERVICE);  
            if (!wifiManager.isWifiEnabled()) {
            	// wifi未开启
            } else {
            	// wifi已开启
            	WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
            	// The value after the id label is the dotted IP address built by intToIp.
            	info = "mac:" + wifiInfo.getMacAddress() + ", id:" + intToIp(wifiInfo.getIpAddress());
            }
		} catch (Exception e) {
		}
		
		return info;
	}
	
	/*
	 * 私有方法
	 */
    private static String intToIp(int ip) {
        return (ip & 0xFF) + "." + (0xFF & ip >> 8) + "." + (0xFF & ip >> 16) + "."
                + (0xFF & ip >> 24);
    }    
}
