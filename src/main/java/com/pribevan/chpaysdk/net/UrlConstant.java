/*
 * Process-wide mutable slots shared by the SDK: the payment server base address, which tests point
 * at a local server, and the host callback, WeChat app id, activity and cancel callback.
 */
package com.pribevan.chpaysdk.net;

import android.app.Activity;

import com.pribevan.chpaysdk.callback.CHCallBack;
import com.pribevan.chpaysdk.callback.WXCancelCallback;

public class UrlConstant {
    /**
     * 支付服务器地址，可由接入的应用修改
     */
    public static String payServer = "https://pay.example/ts/";

    public static CHCallBack callback;
    /**
     * 微信支付时记下，供接入应用的微信回调页使用
     */
    public static String app_id;
    public static Activity mactivity;
    public static WXCancelCallback wxcallback;
}
