/*
 * Stand-in for the one-click number sign-in SDK (a sign-in service, not rebuilt here): what the SDK
 * reports, each with one of PhoneNumberAuthHelper's codes.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String code, String message, String token);

    void onTokenFailed(String code, String message);
}
