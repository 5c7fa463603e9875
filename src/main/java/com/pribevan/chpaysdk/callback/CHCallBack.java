package com.pribevan.chpaysdk.callback;

/**
 * 支付结果回调，由接入的应用实现
 */
public interface CHCallBack {
    /**
     * 支付未能发起
     *
     * @param msg 原因
     */
    void payFaile(String msg);

    /**
     * 支付结果："0" 成功，"1" 取消，"-1" 失败，"2" 其他
     */
    void dlPayResult(String result);
}
