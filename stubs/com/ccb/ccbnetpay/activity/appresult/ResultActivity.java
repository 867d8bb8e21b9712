/*
 * Stand-in for the CCB pay SDK (not served here): receives the bank's return intent, hands the
 * query parameters of its data to the pending payment's listener and finishes.
 */
package com.ccb.ccbnetpay.activity.appresult;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.ccb.ccbnetpay.message.CcbPayResultListener;
import com.ccb.ccbnetpay.platform.CcbPayPlatform;

import java.util.HashMap;
import java.util.Map;

public class ResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CcbPayResultListener listener = CcbPayPlatform.takePendingListener();
        Uri data = getIntent().getData();
        if (listener != null && data != null) {
            Map<String, String> response = new HashMap<>();
            for (String name : data.getQueryParameterNames()) {
                response.put(name, data.getQueryParameter(name));
            }
            listener.onSuccess(response);
        }
        finish();
    }
}
