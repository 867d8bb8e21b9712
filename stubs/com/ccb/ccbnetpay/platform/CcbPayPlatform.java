/*
 * Stand-in for the CCB pay SDK (not served here): pay() keeps the listener as the pending payment
 * and opens CcbH5PayActivity with the order params (the bank's app and page can't be had). It never
 * reports paid by itself: ResultActivity hands the bank's return to the pending listener.
 */
package com.ccb.ccbnetpay.platform;

import android.app.Activity;
import android.content.Intent;

import com.ccb.ccbnetpay.activity.CcbH5PayActivity;
import com.ccb.ccbnetpay.message.CcbPayResultListener;

public class CcbPayPlatform {
    private static CcbPayResultListener pendingListener;

    private final Builder builder;

    private CcbPayPlatform(Builder builder) {
        this.builder = builder;
    }

    public void pay() {
        pendingListener = builder.listener;
        Intent intent = new Intent(builder.activity, CcbH5PayActivity.class)
                .putExtra(CcbH5PayActivity.EXTRA_PARAMS, builder.params);
        builder.activity.startActivity(intent);
    }

    /** The listener of the payment in progress, once: null when none is pending. */
    public static CcbPayResultListener takePendingListener() {
        CcbPayResultListener listener = pendingListener;
        pendingListener = null;
        return listener;
    }

    public static class Builder {
        private Activity activity;
        private CcbPayResultListener listener;
        private String params;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setListener(CcbPayResultListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setParams(String params) {
            this.params = params;
            return this;
        }

        public Builder setPayStyle(Platform.PayStyle payStyle) {
            return this;
        }

        public CcbPayPlatform build() {
            return new CcbPayPlatform(this);
        }
    }
}
