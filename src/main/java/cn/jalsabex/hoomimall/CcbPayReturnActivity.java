/*
 * Hands a return from the CCB payment flow to MainActivity by copying the incoming intent,
 * retargeting it, then finishing with no UI of its own.
 */
package cn.jalsabex.hoomimall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.jetbrains.annotations.Nullable;

/**
 * 本界面不会被直接显示，当收到从建行支付跳转回的请求时，该界面会被创建，它会跳转到MainActivity。
 */
public final class CcbPayReturnActivity extends Activity {

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 带上原请求的数据跳转回MainActivity
        Intent startAppIntent = new Intent(getIntent());
        startAppIntent.setClass(CcbPayReturnActivity.this, MainActivity.class);
        // Clear-top plus single-top lets an existing MainActivity receive the intent rather than
        // stacking a new copy of it.
        startAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(startAppIntent);
        // 跳转后直接关闭该Activity
        finish();
    }

}
