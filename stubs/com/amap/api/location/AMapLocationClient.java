/*
 * Stand-in for AMap's location SDK (its service can't be reached here). Privacy flags and the key
 * are statics; the constructor refuses until privacy is shown, contained and agreed. A reverse
 * geocode answers on the main looper from the small table of places below: the nearest one within
 * RADIUS_METERS, else an error code; no key gives an error code too.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    public static final int ERROR_NO_KEY = 10;
    public static final int ERROR_NO_ADDRESS = 11;
    private static final float RADIUS_METERS = 20_000f;

    /** latitude, longitude, province, city, district, street, street number */
    private static final String[][] PLACES = {
            {"30.2590", "120.1388", "浙江省", "杭州市", "西湖区", "北山街", "1号"},
            {"31.2304", "121.4737", "上海市", "", "黄浦区", "人民大道", "200号"},
            {"39.9087", "116.3975", "北京市", "", "东城区", "东长安街", "1号"},
            {"23.1291", "113.2644", "广东省", "广州市", "越秀区", "府前路", "1号"},
            {"22.5431", "114.0579", "广东省", "深圳市", "福田区", "福中三路", "2012号"},
    };

    private static boolean privacyContains;
    private static boolean privacyShow;
    private static boolean privacyAgree;
    private static String apiKey;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IReGeoLocationCallback callback;

    public AMapLocationClient(Context context) throws Exception {
        if (!privacyContains || !privacyShow || !privacyAgree) {
            throw new Exception("隐私合规未通过");
        }
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShow = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgree = isAgree;
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    /**
     * The option is dropped here, whereas the SDK's own client applies its settings to later
     * location requests.
     */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void setReGeoLocationCallback(IReGeoLocationCallback callback) {
        this.callback = callback;
    }

    public void getReGeoLocation(AMapLocation location) {
        AMapLocation answer = new AMapLocation(location.getProvider());
        answer.set(location);
        if (apiKey == null || apiKey.isEmpty()) {
            answer.errorCode = ERROR_NO_KEY;
            answer.errorInfo = "key为空";
        } else {
            String[] place = nearestPlace(location);
            if (place == null) {
                answer.errorCode = ERROR_NO_ADDRESS;
                answer.errorInfo = "附近没有可识别的地址";
            } else {
                answer.province = place[2];
                answer.city = place[3];
                answer.district = place[4];
                answer.street = place[5];
                answer.streetNum = place[6];
                answer.address = place[2] + place[3] + place[4] + place[5] + place[6];
            }
        }
        IReGeoLocationCallback target = callback;
        mainHandler.post(() -> target.onReGeoLocation(answer));
    }

    private static String[] nearestPlace(Location location) {
        String[] nearest = null;
        float nearestDistance = RADIUS_METERS;
        float[] distance = new float[1];
        for (String[] place : PLACES) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    Double.parseDouble(place[0]), Double.parseDouble(place[1]), distance);
            if (distance[0] <= nearestDistance) {
                nearestDistance = distance[0];
                nearest = place;
            }
        }
        return nearest;
    }

    public void onDestroy() {
        callback = null;
    }
}
