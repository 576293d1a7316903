/*
 * Holds one location fix: latitude, longitude and a free-text address; the constructor takes
 * latitude first.
 */
package com.brirenix.lbs;

/**
 * 地址信息
 */
public class LocationInfo {
    public double latitude;
    public double lontitude;
    public String address;

    public LocationInfo(double y, double x, String addr){
        this.latitude = y;
        this.lontitude = x;
        address = addr;
    }

    public LocationInfo(){

    }
}
