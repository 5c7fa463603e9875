// Stand-in for the Baidu wallet SDK (a billing service, not rebuilt): answers state 2 (cancelled, unpaid)
// unless a test sets another state code.
package com.baidu.paysdk.api;

import android.content.Context;

public class BaiduPay {
    private static int stateCode = 2;

    public interface PayCallBack {
        void onPayResult(int stateCode, String payDesc);
    }

    public static BaiduPay getInstance() {
        return new BaiduPay();
    }

    public static void setStateCode(int code) {
        stateCode = code;
    }

    public void doPay(Context context, String orderInfo, PayCallBack callBack) {
        callBack.onPayResult(stateCode, "");
    }
}
