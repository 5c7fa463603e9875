/*
 * Lets the SDK be told, through wxCancel, that a WeChat payment was cancelled.
 */
package com.pribevan.chpaysdk.callback;

/**
 * 微信支付取消，由接入应用的微信回调页调用
 */
public interface WXCancelCallback {
    void wxCancel();
}
