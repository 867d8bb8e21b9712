/*
 * Stand-in for the one-click number sign-in SDK (a sign-in service, not rebuilt here). The
 * environment check answers from the key handed in; getLoginToken opens LoginAuthActivity, which
 * reports the page as shown, then a random token on sign-in or a cancel on close.
 */
package com.mobile.auth.gatewayauth;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PhoneNumberAuthHelper {
    public static final String CODE_ENV_AVAILABLE = "env_available";
    public static final String CODE_ENV_UNAVAILABLE = "env_unavailable";
    public static final String CODE_PAGE_SHOWN = "page_shown";
    public static final String CODE_PAGE_FAILED = "page_failed";
    public static final String CODE_TOKEN = "token";
    public static final String CODE_CANCEL = "cancel";

    private static PhoneNumberAuthHelper instance;

    private final TokenResultListener listener;
    private String secretKey;
    String checkedImage;
    String uncheckedImage;
    String pageAnimIn;
    String pageAnimOut;
    private LoginAuthActivity page;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        instance = new PhoneNumberAuthHelper(listener);
        return instance;
    }

    static PhoneNumberAuthHelper current() {
        return instance;
    }

    public void setAuthSDKInfo(String secretKey) {
        this.secretKey = secretKey;
    }

    private boolean hasKey() {
        return secretKey != null && !secretKey.trim().isEmpty();
    }

    public void checkEnvAvailable() {
        // Answers from the key alone here; the SDK itself checks the device's SIM and mobile
        // network.
        if (hasKey()) {
            listener.onTokenSuccess(CODE_ENV_AVAILABLE, "终端支持认证", null);
        } else {
            listener.onTokenFailed(CODE_ENV_UNAVAILABLE, "未设置密钥");
        }
    }

    /** Checkbox images and page animations, by resource name. */
    public void setCheckboxImages(String checked, String unchecked) {
        checkedImage = checked;
        uncheckedImage = unchecked;
    }

    public void setPageAnimation(String in, String out) {
        pageAnimIn = in;
        pageAnimOut = out;
    }

    public void getLoginToken(Context context, int timeout) {
        if (!hasKey()) {
            listener.onTokenFailed(CODE_PAGE_FAILED, "未设置密钥");
            return;
        }
        try {
            context.startActivity(new Intent(context, LoginAuthActivity.class));
        } catch (ActivityNotFoundException e) {
            listener.onTokenFailed(CODE_PAGE_FAILED, "授权页拉起失败");
        }
    }

    public void quitLoginPage() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    void onPageShown(LoginAuthActivity activity) {
        page = activity;
        listener.onTokenSuccess(CODE_PAGE_SHOWN, "授权页已拉起", null);
    }

    void onSignIn() {
        // The token is a random UUID here, whereas the SDK's token comes from the number-auth
        // service.
        listener.onTokenSuccess(CODE_TOKEN, "获取token成功", UUID.randomUUID().toString());
    }

    void onClose() {
        listener.onTokenFailed(CODE_CANCEL, "用户取消登录");
    }
}
