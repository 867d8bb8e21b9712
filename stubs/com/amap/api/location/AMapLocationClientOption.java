/*
 * Stand-in for AMap's location SDK (its service can't be reached here): the options the app sets;
 * the stand-in always answers with an address in Chinese.
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum GeoLanguage {
        ZH
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        return this;
    }

    public AMapLocationClientOption setMockEnable(boolean mockEnable) {
        return this;
    }

    public AMapLocationClientOption setGeoLanguage(GeoLanguage geoLanguage) {
        return this;
    }
}
