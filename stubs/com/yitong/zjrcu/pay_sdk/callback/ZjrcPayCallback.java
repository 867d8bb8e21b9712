/*
 * Stand-in for the ZJRCU pay SDK (not served here): the payment's outcome.
 */
package com.yitong.zjrcu.pay_sdk.callback;

import android.os.Bundle;

public interface ZjrcPayCallback {
    void onSuccess(Bundle bundle);

    void onFailure(int errorCode, String message);
}
