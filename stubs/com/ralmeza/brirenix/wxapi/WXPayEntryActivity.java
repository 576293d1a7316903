/*
 * Stand-in for the payment screen (Ping++ / WeChat Pay entry activity) that PaymentTask opens
 * with the charge in "com.pingplusplus.android.PaymentActivity.CHARGE". No payment service is
 * here, so it answers unpaid: pay_result "cancel", then finishes. Only a test may set another
 * answer through the static fields below.
 */
package com.ralmeza.brirenix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {

    /** pay_result to answer with ("success", "fail", "cancel", "invalid"). */
    public static String payResult = "cancel";
    /** error_msg sent along with the answer, or null. */
    public static String errorMsg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", payResult);
        data.putExtra("error_msg", errorMsg);
        setResult(RESULT_OK, data);
        finish();
    }
}
