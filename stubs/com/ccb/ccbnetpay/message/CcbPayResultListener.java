/*
 * Stand-in for the CCB pay SDK (not served here): the payment's outcome.
 */
package com.ccb.ccbnetpay.message;

import java.util.Map;

public interface CcbPayResultListener {
    void onSuccess(Map<String, String> response);

    void onFailed(String errorMsg);
}
