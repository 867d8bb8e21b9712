/*
 * Stand-in for the ZJRCU pay SDK (not served here): the bank can't be reached, so every payment
 * answers unpaid.
 */
package com.yitong.zjrcu.pay_sdk;

import android.app.Activity;

import com.yitong.zjrcu.pay_sdk.callback.ZjrcPayCallback;

public class ZjrcuPay {
    public static final int ERROR_UNPAID = -1;

    private static ZjrcuPay instance;

    protected ZjrcuPay() {
    }

    public static synchronized ZjrcuPay getInstance(Activity activity) {
        if (instance == null) {
            instance = new ZjrcuPay();
        }
        return instance;
    }

    public void startZjrcPay(String params, ZjrcPayCallback callback) {
        callback.onFailure(ERROR_UNPAID, "未支付");
    }
}
