/*
 * Stand-in for AMap's location SDK (its service can't be reached here): the reverse-geocode answer.
 */
package com.amap.api.location;

public interface IReGeoLocationCallback {
    void onReGeoLocation(AMapLocation location);
}
