/*
 * Carries a wallet payment result from the thread that produced it to the main thread. sendResult
 * packs the code and payment method into a message, and handleMessage unpacks them and calls the
 * subclass's dlPayresult.
 */
package com.pribevan.chpaysdk.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 钱包支付结果，在主线程回调
 */
public abstract class DLPayResulthandler extends Handler {

    public DLPayResulthandler() {
        super(Looper.getMainLooper());
    }

    /**
     * 由支付线程调用
     *
     * @param val     "0" 成功，"1" 取消，"-1" 失败
     * @param payCode 支付方式
     */
    public void sendResult(String val, String payCode) {
        obtainMessage(0, new String[]{val, payCode}).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        String[] result = (String[]) msg.obj;
        dlPayresult(result[0], result[1]);
    }

    protected abstract void dlPayresult(String val, String payCode);
}
