/*
 * Gets the device location through the Baidu location SDK and passes each fix to an LBSCallback as
 * a LocationInfo. start builds a LocationClient, registers the inner listener, applies the options
 * and starts requests. The listener turns each BDLocation into latitude, longitude and a city,
 * district and street address. lbsCallback is read on every fix, so it can be set before or after
 * start, and stop halts the requests.
 */
package com.brirenix.lbs;

import android.content.Context;

import com.brirenix.log.HeHeDebug;
import com.brirenix.util.StringUtil;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 获取当前用户的地理位置，通过LBSCallback回调
 */
public class BaiDuLBS {
    private Context context;

    private MyLocationListener mMyLocationListener;
    private LocationClient mLocationClient;

    public BaiDuLBS(Context context){
        this.context = context;
    }

    private LBSCallback lbsCallback;

    /**
     * Registered on the client in start, it forwards a fix only while lbsCallback is non-null;
     * otherwise the fix is dropped.
     */
    public class MyLocationListener implements BDLocationListener
    {
        @Override
        public void onReceiveLocation(BDLocation bdLocation)
        {
            if(lbsCallback != null){
                double latitude = bdLocation.getLatitude(); // 获取纬度信息
                double lontitude = bdLocation.getLongitude(); // 获取经度信息
                // Each part goes through getString so that empty parts add nothing, and the three
                // parts are joined with no separator.
                String address = getString(bdLocation.getCity()) + getString(bdLocation.getDistrict()) + getString(bdLocation.getStreet());
                LocationInfo locationInfo = new LocationInfo(latitude,lontitude,address);
                lbsCallback.handleLocation(locationInfo);
            }
        }

    }
    private String getString(String str){
        if(StringUtil.isEmpty(str)){
            return "";
        }
        return str;
    }

    public void start(){
        HeHeDebug.e("baidu lbs start");

        // Each call to start builds a new client, and stop acts on the latest one.
        mLocationClient = new LocationClient(context.getApplicationContext());     //声明LocationClient类
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener( mMyLocationListener );    //注册监听函数
        // The options must be set after the client exists, because InitLocation writes to
        // mLocationClient, and before start so that the first request uses them.
        InitLocation();
        mLocationClient.start();
    }

    public void stop(){
        HeHeDebug.e("baidu lbs stop");
        // Allows stop to be called before start, when no client exists yet.
        if(mLocationClient != null){
            mLocationClient.stop();
        }
    }

    public void setLBSCallback(LBSCallback callback){
        lbsCallback = callback;
    }

    public static interface LBSCallback{
        public void handleLocation(LocationInfo locationInfo);
    }

    private void InitLocation(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode. Hight_Accuracy );//设置定位模式
        option.setCoorType("gcj02");//返回的定位结果使用gcj02坐标系
        // With a 3000 ms span the client keeps requesting, so onReceiveLocation can fire
        // repeatedly until stop is called.
        int span=3000;
        option.setScanSpan(span);//设置发起定位请求的间隔时间为3000ms
        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        mLocationClient.setLocOption(option);
    }

}
