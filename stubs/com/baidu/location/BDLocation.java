/*
 * Stand-in for Baidu location's result (com.baidu.location.BDLocation). Filled from an
 * android.location.Location. The address parts stay null: turning a position into an address is
 * an online service.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {

    private double latitude;
    private double longitude;

    BDLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }
}
