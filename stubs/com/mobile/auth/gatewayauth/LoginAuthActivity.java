/*
 * Stand-in for the one-click number sign-in SDK (a sign-in service, not rebuilt here): the auth
 * page with a masked number, a privacy checkbox drawn with the helper's checkbox images, and
 * sign-in and close buttons. Sign-in counts only with the box ticked.
 */
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginAuthActivity extends Activity {
    private PhoneNumberAuthHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = PhoneNumberAuthHelper.current();
        overridePendingTransition(resource(helper.pageAnimIn, "anim"), resource(helper.pageAnimOut, "anim"));

        TextView number = new TextView(this);
        // This number is fixed here; the SDK's own auth page shows the masked number of the
        // device's SIM.
        number.setText("138****0000");
        CheckBox privacy = new CheckBox(this);
        privacy.setTag("privacy");
        privacy.setText("我已阅读并同意服务条款");
        StateListDrawable box = new StateListDrawable();
        box.addState(new int[]{android.R.attr.state_checked},
                getDrawable(resource(helper.checkedImage, "drawable")));
        box.addState(new int[]{}, getDrawable(resource(helper.uncheckedImage, "drawable")));
        privacy.setButtonDrawable(box);
        Button signIn = new Button(this);
        signIn.setTag("signIn");
        signIn.setText("本机号码一键登录");
        signIn.setOnClickListener(v -> {
            if (privacy.isChecked()) {
                helper.onSignIn();
            }
        });
        Button close = new Button(this);
        close.setTag("close");
        close.setText("关闭");
        close.setOnClickListener(v -> helper.onClose());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(number);
        layout.addView(privacy);
        layout.addView(signIn);
        layout.addView(close);
        setContentView(layout);
        helper.onPageShown(this);
    }

    private int resource(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
