/*
 * Starts a Baidu wallet payment for a server-signed order string from a new thread. It turns the
 * state code passed to the PayCallBack into the SDK's result codes, which the DLPayResulthandler
 * then posts to the main thread.
 */
package com.pribevan.chpaysdk.bfb;

import android.app.Activity;

import com.baidu.paysdk.api.BaiduPay;
import com.pribevan.chpaysdk.callback.DLPayResulthandler;

/**
 * 百度钱包支付
 */
public class DLpayBFB {
    private final Activity activity;
    private final DLPayResulthandler handler;

    public DLpayBFB(Activity activity, DLPayResulthandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * @param orderInfo 服务器签好的订单串
     */
    public void BFBPay(final String orderInfo) {
        new Thread() {
            @Override
            public void run() {
                BaiduPay.getInstance().doPay(activity, orderInfo, new BaiduPay.PayCallBack() {
                    @Override
                    public void onPayResult(int stateCode, String payDesc) {
                        // 0 成功，2 用户取消
                        String val = stateCode == 0 ? "0" : stateCode == 2 ? "1" : "-1";
                        // The handler posts to the main looper, so this works on whatever thread
                        // runs the callback; codes other than 0 and 2 become "-1".
                        handler.sendResult(val, "bfb");
                    }
                });
            }
        }.start();
    }
}
