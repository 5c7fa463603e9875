/*
 * Starts a checkout. The order is turned into JSON with Gson, RSA-encrypted with an embedded
 * public key, Base64-encoded and posted to the order endpoint through an HttpsHandler subclass.
 * The callback is kept in the static UrlConstant.callback, so the response handlers here and
 * CHwebViewActivity both report to it. On success the returned cash URL, amount and order fields
 * are packed into a Bundle and CHwebViewActivity is started; network errors and server failures go
 * to payFaile. A progress dialog is shown first and dismissed on the early return and in each of
 * the error, failure and success handlers.
 */
package com.pribevan.chpaysdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pribevan.chpaysdk.callback.CHCallBack;
import com.pribevan.chpaysdk.dao.ApiPayment;
import com.pribevan.chpaysdk.dao.CHOrder;
import com.pribevan.chpaysdk.encryutil.RSAUtil;
import com.pribevan.chpaysdk.javabase64.Base64Utils;
import com.pribevan.chpaysdk.net.HttpsHandler;
import com.pribevan.chpaysdk.net.UrlConstant;
import com.google.gson.Gson;

/**
 * 第三方sdk
 *
 */
public class CHPayManager {
    /**
     * Single shared instance. mContext is static too, so the Activity passed most recently to
     * getInstance is the one used for dialogs and for starting the payment screen.
     */
    private static CHPayManager manager;
    private static Activity mContext;
    protected ProgressDialog loadingDialog;
    public static int PAYMODE_ACTIVITY = 1;
    public static int PAYMODE_DIALOG = 2;

    /**
     * 初始化
     *
     * @param context 当前activity
     */
    public static CHPayManager getInstance(Activity context) {
        // The instance is created lazily and only once, but mContext is overwritten on every call,
        // so callers should pass the Activity that is to host the dialog.
        if (manager == null) {
            manager = new CHPayManager();
        }
        mContext = context;
        return manager;
    }

    /**
     * 开启第三方支付
     */
    public void startCHPaysdk(CHOrder order,
                              CHCallBack callback) {
        // The dialog appears before the arguments are checked, so the null-argument branch below
        // has to dismiss it again.
        showDialg();
        // The callback is stored before the null check so that a non-null callback still receives
        // the payFaile message when only the order is missing.
        UrlConstant.callback = callback;

        if (order == null || callback == null) {
            Log.e("调起支付sdk", "参数缺失");
            if (callback != null) {
                UrlConstant.callback.payFaile("参数不完整");
            }
            dissDialog();
            return;
        }
        net(order);
    }

    /**
     * The request body is the order's Gson JSON, encrypted with the embedded RSA public key and
     * then Base64-encoded; managerHandler receives the response.
     */
    public void net(CHOrder orderinfo) {
        String postStr = "";
        try {
            postStr = Base64Utils.encode(RSAUtil
                    .encryptByPublicKey(
                            new Gson().toJson(orderinfo).getBytes(),
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0dYM3DXkVg9q+WcNjBPWaUwKoeRMrwdE4p4F6fiztv/Ys6F5AxGCbFW5UfbtbQavMp9Rrg3+8mJ5/Lp8sjf471NFe6EvbCcVwJ63Q6fA4xVyCAE7mQdfAlpCk9WKN7Qa/HqwO/OM6JDyOyycnjnNi3f3K2tK/JbWd/SHYOSMEDQIDAQAB"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // loadingDialog is handed to the request as well; the handler callbacks below close it
        // through dissDialog.
        managerHandler.getHttpsResponse(mContext, UrlConstant.payServer + "/api/v1.0/cli/order/0",
                postStr, false, loadingDialog);
    }

    private HttpsHandler managerHandler = new HttpsHandler() {

        @Override
        public void onHttpStart(Message msg) {
            super.onHttpStart(msg);

        }

        @Override
        public void onHttpError(Message msg) {
            super.onHttpError(msg);
            dissDialog();
            UrlConstant.callback.payFaile("网络访问错误");

        }

        @Override
        public void onHttpFailure(Message msg) {
            super.onHttpFailure(msg);
            dissDialog();
            // Even on failure the body is parsed as ApiPayment JSON, and its respMsg becomes the
            // payFaile text.
            ApiPayment payment = new Gson().fromJson(msg.obj.toString(),
                    ApiPayment.class);
            UrlConstant.callback.payFaile(payment.getRespMsg());

        }

        @Override
        public void onHttpSuccess(Message msg) {
            super.onHttpSuccess(msg);
            dissDialog();
            ApiPayment payment = new Gson().fromJson(msg.obj.toString(),
                    ApiPayment.class);
            // An empty cash URL means no payment method is available, so the user is told and no
            // activity is started.
            if (TextUtils.isEmpty(payment.getCashUrl())) {
                UrlConstant.callback.payFaile("您还没有开通任何缴费方式");
                return;
            }
            Intent topay = new Intent(mContext, CHwebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("cashUrl", payment.getCashUrl2());
            System.out.println("cashurl:" + payment.getCashUrl2());
            bundle.putString("amount", payment.getAmount() + "");
            bundle.putString("body", payment.getBody());
            // The same Bundle object is passed under both extra keys; CHwebViewActivity reads
            // cashUrl from the "bundle" key.
            topay.putExtra("bundle_typeList", bundle);

            bundle.putString("order_no", payment.getOrder_no());
            bundle.putString("subject", payment.getSubject());
            topay.putExtra("bundle", bundle);
            mContext.startActivity(topay);

        }

    };


    public void showDialg() {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(mContext, "",
                    "正在启动云支付...", true, false);
        } else {
            loadingDialog.show();
        }
    }

    public void dissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the field makes the next showDialg build a new dialog for the current
            // mContext instead of reusing one tied to an older Activity.
            loadingDialog = null;
        }
    }
}
