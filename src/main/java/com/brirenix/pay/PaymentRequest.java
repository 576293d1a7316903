/*
 * Carries one payment's inputs: the channel code, the order number, and the activity that launches
 * payment and receives its result.
 */
package com.brirenix.pay;

import android.app.Activity;

/**
 * 描述：支付请求参数
 */
public class PaymentRequest {

    /**
     * 所选支付渠道的代码，如 alipay 表示支付宝
     */
    String channel;

    int order;

    Activity context;

    public PaymentRequest(String channel, int order, Activity context) {
        this.channel = channel;
        this.order = order;
        this.context = context;
    }
}
