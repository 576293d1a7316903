/*
 * Fetches a payment charge off the main thread, then starts the payment screen with it.
 * doInBackground keeps the request and calls getCharge, which returns the charge string or null.
 * onPostExecute runs on the UI thread and either shows an error dialog or starts this app's
 * WXPayEntryActivity for a result. The task must be executed with a PaymentRequest, since only the
 * first one is read and its activity is used afterwards.
 */
package com.brirenix.pay;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brirenix.MyApplication;
import com.brirenix.common.RescodeType;
import com.brirenix.net.RequestUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：异步请求 charge 并开始支付。
 */
public class PaymentTask extends AsyncTask<PaymentRequest, Void, String> {

    public static final String WEIXIN_PAY_CHANNEL = "wx";
    public static final String ALIPAY_CHANNEL = "alipay";
    public static final int ACTIVITY_REQUEST_CODE = 1112;


    public PaymentRequest paymentRequest;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(PaymentRequest... pr) {
        // Kept in a field because onPostExecute needs its activity. Executing with no argument
        // throws here, outside the try.
        paymentRequest = pr[0];
        String data = null;
        try {
            data = getCharge(paymentRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    protected void onPostExecute(String data) {
        if (data == null) {
            showMsg("支付出错", "请检查订单", "获取charge失败", paymentRequest.context);
        }
        else {
            Intent intent = new Intent();
            String packageName = paymentRequest.context.getPackageName();
            // The activity is addressed as the app's own package name plus this suffix, so it must
            // exist in that package.
            ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
            intent.setComponent(componentName);
            intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
            // The result comes back to the request's activity under request code 1112.
            paymentRequest.context.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        }
    }


    /**
     * Joins the title and each non-empty message with newlines, so the title appears both as the
     * dialog title and as the first line. For example, ("A", "", "C") shows "A\nC".
     */
    public static void showMsg(String title, String msg1, String msg2, Context context) {
        String str = title;
        if (null != msg1 && msg1.length() != 0) {
            str += "\n" + msg1;
        }
        if (null != msg2 && msg2.length() != 0) {
            str += "\n" + msg2;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(str);
        builder.setTitle(title);
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }


    /**
     * 从服务器获取 charge，失败时返回 null。
     */
    private static String getCharge(PaymentRequest payReq) {
        String result=null;
        String res = new RequestUtil().getPayCharge(MyApplication.getBabyId(), payReq.channel, payReq.order);
        try {
            JSONObject jo = new JSONObject(res);
            // A missing rescode defaults to -1 and is treated as failure.
            int rescode = jo.optInt("rescode", -1);
            if (rescode == RescodeType.SUCCESS) {
                // An absent charge key gives an empty string rather than null, so the payment
                // activity still starts.
                result = jo.optString("charge");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
