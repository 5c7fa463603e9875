/*
 * Runs an Alipay payment for a server-signed order string on a new thread, since payV2 blocks
 * until the user is done. It then maps the returned resultStatus to the SDK's result codes and
 * gives them to the DLPayResulthandler, which delivers them on the main thread.
 */
package com.pribevan.chpaysdk.alipay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pribevan.chpaysdk.callback.DLPayResulthandler;

/**
 * 支付宝支付
 */
public class DLAlipay {
    private final Activity activity;
    private final DLPayResulthandler handler;

    public DLAlipay(Activity activity, DLPayResulthandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * @param orderInfo 服务器签好的订单串
     */
    public void aliPay(final String orderInfo) {
        new Thread() {
            @Override
            public void run() {
                String status = new PayTask(activity).payV2(orderInfo, true).get("resultStatus");
                // 9000 成功，6001 用户取消
                String val = TextUtils.equals("9000", status) ? "0"
                        : TextUtils.equals("6001", status) ? "1" : "-1";
                // Any status other than 9000 or 6001, null included, reaches the handler as "-1".
                handler.sendResult(val, "alipay");
            }
        }.start();
    }
}
