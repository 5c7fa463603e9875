/*
 * Hosts the cashier web page in a bottom-anchored window and bridges it to native payment SDKs.
 * The page calls the "dopay" JavaScript object: startPayWay hands a pay code and its JSON to
 * DLAlipay, DLpayBFB, the WeChat API, JDPayAuthor or UPPayAssistEx, while acfinish and callback
 * report a result string through UrlConstant.callback.dlPayResult and close the screen. SDK
 * results come back through DLPayResulthandler, onActivityResult or wxCancel. A cancel usually
 * runs the page's cancelPay() or payResult() script and leaves the screen open, while a final
 * outcome is reported and the activity finishes. The native paths report "0" for success and "-1"
 * for failure, and the Cancel button, the back key and acfinish report "1".
 */
package com.pribevan.chpaysdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevan.chpaysdk.alipay.DLAlipay;
import com.pribevan.chpaysdk.bfb.DLpayBFB;
import com.pribevan.chpaysdk.callback.DLPayResulthandler;
import com.pribevan.chpaysdk.callback.WXCancelCallback;
import com.pribevan.chpaysdk.encryutil.WechatUtil;
import com.pribevan.chpaysdk.net.UrlConstant;
import com.pribevan.chpaysdk.util.AppUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jdpaysdk.author.JDPayAuthor;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方sdk
 *
 */
public class CHwebViewActivity extends Activity implements WXCancelCallback {
    private WebView webView;
    private String cashUrl;
    /**
     * Pay codes compared against the first argument of startPayWay; each matching code selects one
     * SDK branch.
     */
    private String alipayCode = "alipay";
    private String citicwxCode = "citicwx";
    private String bfbCode = "bfb";
    private String wechatCode = "wechat";
    private String dkCode = "dk";
    private String unionpay = "bank";
    private String jdpay = "jdpay";
    /**
     * Kept in a field because each sendPayReq call replaces it with a new API object registered
     * for the app id it is given.
     */
    private IWXAPI api;

    /**
     * Shown when each page starts loading and cleared when the page finishes; see loadDialg and
     * dissDialog.
     */
    protected ProgressDialog loadingDialog;

    /**
     * Loads the URL carried in msg.obj into the web view. handleMessage runs on the main thread,
     * because the no-argument Handler binds to the looper of the thread that creates the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            webView.loadUrl(msg.obj.toString());
        }
    };
    /**
     * Receives results from DLAlipay and DLpayBFB. The value "1" keeps the screen open and runs
     * the page's cancelPay(); any other value goes to the app callback and closes the activity.
     */
    private DLPayResulthandler resulthandler = new DLPayResulthandler() {
        @Override
        protected void dlPayresult(String val, String payCode) {
            if (TextUtils.equals("1", val)) {
                webView.loadUrl("javascript:cancelPay()");
            } else {
                UrlConstant.callback.dlPayResult(val);
                CHwebViewActivity.this.finish();
            }

        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The activity must be started with the "bundle" extra holding cashUrl, as CHPayManager
        // does; getBundleExtra returns null when that extra is absent.
        Bundle typeBundle = getIntent().getBundleExtra("bundle");
        cashUrl = typeBundle.getString("cashUrl");

        webView = new WebView(this);
        // JavaScript must be enabled because the cashier page drives payment through the "dopay"
        // bridge and the cancelPay() and payResult() calls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // 让webview支持放大/缩小
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Exposed to the page as window.dopay. WebView invokes these methods on a background
        // thread, not on the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void startPayWay(String payCode, String jsonData) {
                // Dispatches on payCode, and a code that matches no branch does nothing. jsonData
                // goes unchanged to DLAlipay, DLpayBFB and UnionPay, and is parsed into a string
                // map for WeChat and JD Pay.
                if (TextUtils.equals(payCode, alipayCode)) {
                    DLAlipay pay = new DLAlipay(CHwebViewActivity.this,
                            resulthandler);
                    pay.aliPay(jsonData);
                } else if (TextUtils.equals(payCode, bfbCode)) {
                    DLpayBFB bfb = new DLpayBFB(CHwebViewActivity.this,
                            resulthandler);
                    bfb.BFBPay(jsonData);
                } else if (TextUtils.equals(payCode, wechatCode)) {// 微信
                    Type mapType = new TypeToken<Map<String, String>>() {
                    }.getType();
                    // Gson returns null for a JSON null body, in which case no request is sent.
                    Map<String, String> wxmap = new Gson().fromJson(jsonData,
                            mapType);

                    if (wxmap != null) {
                        sendPayReq(wxmap);
                    }

                } else if (TextUtils.equals(payCode, jdpay)) {// 京东支付
                    Type mapType = new TypeToken<Map<String, String>>() {
                    }.getType();
                    Map<String, String> jdmap = new Gson().fromJson(jsonData,
                            mapType);
                    if (jdmap != null) {
                        sendJDPay(jdmap);
                    }
                } else if (TextUtils.equals(unionpay, payCode)) {
                    System.out.println("银联-extra：" + jsonData);
                    // The whole jsonData string is passed as the transaction argument, with "00"
                    // as the mode.
                    UPPayAssistEx.startPay(CHwebViewActivity.this, null, null,
                            jsonData, "00");
                }

            }

            // Lets the page close the screen; it reports "1", the same value as the Cancel button
            // and the back key.
            @JavascriptInterface
            public void acfinish() {
                UrlConstant.callback.dlPayResult("1");
                CHwebViewActivity.this.finish();
            }

            // paystate "0" is ignored. "3" shows the bank text in a dialog and stays open; "2"
            // reports "0", "4" reports "-1", and any other value reports "2", each of these then
            // closing the activity. For example, callback("4", x) sends "-1" to dlPayResult.
            @JavascriptInterface
            public void callback(String paystate, String bank) {
                if (!TextUtils.equals("0", paystate)) {
                    if (TextUtils.equals("3", paystate)) {
                        showDialog("", bank, "确定");
                    } else if (TextUtils.equals("2", paystate)) {
                        UrlConstant.callback.dlPayResult("0");
                        CHwebViewActivity.this.finish();
                    } else if (TextUtils.equals("4", paystate)) {
                        UrlConstant.callback.dlPayResult("-1");
                        CHwebViewActivity.this.finish();
                    } else {
                        UrlConstant.callback.dlPayResult("2");
                        CHwebViewActivity.this.finish();
                    }

                }
            }

        }, "dopay");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri link = Uri.parse(url), cash = Uri.parse(cashUrl);
                // WeChat H5 pay links go to an external handler with request code 20; when that
                // returns, onActivityResult runs the page's payResult() script.
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(link);
                    startActivityForResult(intent, 20);
                    return true;
                } else if (TextUtils.equals(link.getScheme(), cash.getScheme())
                        && TextUtils.equals(link.getAuthority(), cash.getAuthority())) {
                    // A link with the same scheme and authority (host and port) as cashUrl stays
                    // in this WebView. A different host, port or scheme is opened in an external
                    // app instead.
                    webView.loadUrl(url);
                } else {
                    // 其他网站不在带支付接口的页面中打开
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, link));
                    } catch (ActivityNotFoundException e) {
                        // If no app can open the link, the exception is only printed and the
                        // current page stays.
                        e.printStackTrace();
                    }
                }
                return true;
            }

            // Each page load shows the loading dialog, and onPageFinished dismisses it.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadDialg();
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dissDialog();
            }

            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // 证书错误时不继续加载
                handler.cancel();
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {

            // Replaces the default alert with a native dialog that cannot be cancelled. The page's
            // alert() stays blocked until the OK button calls confirm(), and returning true tells
            // WebView the alert has been handled.
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CHwebViewActivity.this);
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }
        });

        // The page URL is cashUrl with "/0" appended; for example, a cashUrl ending in /cash loads
        // /cash/0. The WebView is placed into a layout only afterwards, by initView.
        webView.loadUrl(cashUrl + "/0");
        // 自定义标题
        initView();
        // 向下生长的style
        initWindow();
    }

    /**
     * Builds the layout in code: a white title bar with a right-aligned Cancel text and a centred
     * title, a 1dp grey divider, and then the WebView filling the rest.
     */
    private void initView() {
        AppUtil.dip2px(this, 10);

        LinearLayout mLinearLayout = new LinearLayout(this);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout relativeLayout = new RelativeLayout(this);

        RelativeLayout.LayoutParams layoutParamsTextCancel = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTextCancel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsTextCancel.setMargins(0, AppUtil.dip2px(this, 10),
                AppUtil.dip2px(this, 10), AppUtil.dip2px(this, 10));

        TextView textCancel = new TextView(this);
        textCancel.setGravity(Gravity.CENTER_HORIZONTAL);
        textCancel.setTextSize(16);
        textCancel.setText("取消");
        textCancel.setTextColor(Color.BLACK);
        textCancel.setPadding(AppUtil.dip2px(this, 5), 0,
                AppUtil.dip2px(this, 5), 0);
        textCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel reports "1" and closes the screen without consulting the page.
                UrlConstant.callback.dlPayResult("1");
                CHwebViewActivity.this.finish();
            }
        });

        RelativeLayout.LayoutParams layoutParamsTextTitle = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTextTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
        // These margins are raw pixels, unlike the dip2px values used for the Cancel text.
        layoutParamsTextTitle.setMargins(0, 10, 0, 10);

        TextView textTitle = new TextView(this);
        textTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        textTitle.setTextSize(16);
        textTitle.setText("选择支付方式");
        textTitle.setTextColor(Color.BLACK);

        relativeLayout.setBackgroundColor(Color.WHITE);
        relativeLayout.addView(textCancel, layoutParamsTextCancel);
        relativeLayout.addView(textTitle, layoutParamsTextTitle);

        LinearLayout.LayoutParams titleViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mLinearLayout.addView(relativeLayout, titleViewLayoutParams);

        // 给标题隔离条添加view
        LinearLayout.LayoutParams layoutParamsLineView = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dip2px(this, 1));
        View lineView = new View(this);
        lineView.setBackgroundColor(Color.parseColor("#e3e3e3"));
        mLinearLayout.addView(lineView, layoutParamsLineView);

        // 装webView
        LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mLinearLayout.addView(webView, webViewLayoutParams);

        setContentView(mLinearLayout);
    }

    /**
     * Turns the activity window into a bottom sheet: full width, about a third of the screen high,
     * and it cannot be dismissed by tapping outside it.
     */
    private void initWindow() {
        setFinishOnTouchOutside(false);
        Window win = this.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();

        // 获取屏幕高度
        int height = this.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // For example, a display 1920 pixels high gives 640 plus the value AppUtil.dip2px returns
        // for 45.
        lp.height = height / 3 + AppUtil.dip2px(this, 45);

        lp.gravity = Gravity.BOTTOM;
        win.setAttributes(lp);
    }

    /**
     * Reuses the dialog if one exists, otherwise creates an indeterminate one that cannot be
     * cancelled. Because dissDialog nulls the field, each load after a finished page gets a new
     * dialog.
     */
    public void loadDialg() {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(this, "", "正在加载...",
                    true, false);
        } else {
            loadingDialog.show();
        }

    }

    public void dissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

    }

    /**
     * A plain message dialog whose button only dismisses it; it is used for paystate "3" so the
     * user stays on the cashier page.
     */
    public void showDialog(String title, String msg, String buttonText) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(buttonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setCancelable(false);
        builder.create().show();

    }

    /**
     * Handles three kinds of result: the JD Pay SDK (result code 1024 with data), the WeChat H5
     * link (request code 20), and request code 10 carrying a pay_result extra. The JD branch and
     * the requestCode switch are checked independently, so both can run for a single result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 记得要对处理结果进行判定
        if (data != null) {
            if (1024 == resultCode) {

                // payStatus comes from the JSON in jdpay_Result. If parsing fails it stays empty,
                // matches neither status, and reaches the failure branch, which reports "-1".
                String result = data.getStringExtra("jdpay_Result");
                String payStatus = "";
                try {
                    JSONObject object = new JSONObject(result);
                    payStatus = (String) object.get("payStatus");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String msgjd = "";
                if (payStatus.equalsIgnoreCase("JDP_PAY_SUCCESS")) {
                    msgjd = "支付成功！";
                    UrlConstant.callback.dlPayResult("0");
                    finish();
                } else if (payStatus.equalsIgnoreCase("JDP_PAY_CANCEL")) {
                    msgjd = "用户取消了支付";
                } else {
                    msgjd = "支付失败！";
                    UrlConstant.callback.dlPayResult("-1");
                    finish();
                }

            }
        }
        switch (requestCode) {
            case 20:
                // Runs regardless of resultCode and data.
                webView.loadUrl("javascript:payResult()");
                break;
            case 10:
                // Without data there is no pay_result to read. "success" reports "0" and "fail"
                // reports "-1", both closing the screen; "cancel" keeps the screen open and
                // reports nothing.
                if (data == null) {
                    return;
                }
                String msg = "";
                String str = data.getExtras().getString("pay_result");
                if (str.equalsIgnoreCase("success")) {
                    msg = "支付成功！";
                    UrlConstant.callback.dlPayResult("0");
                    finish();
                } else if (str.equalsIgnoreCase("fail")) {
                    msg = "支付失败！";
                    UrlConstant.callback.dlPayResult("-1");
                    finish();
                } else if (str.equalsIgnoreCase("cancel")) {
                    msg = "用户取消了支付";
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only on the first page does it report "1" and
        // close. Unlike the other paths, it checks UrlConstant.callback for null.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) { // 表示按返回键 时的操作
                webView.goBack(); // 后退
            } else {
                if (UrlConstant.callback != null) {
                    UrlConstant.callback.dlPayResult("1");
                }
                finish();
            }
            return true; // 已处理
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads orderId, merchant, appId and signData from the page's map, and a missing key passes
     * null. The JD result comes back through onActivityResult with result code 1024.
     */
    private void sendJDPay(Map<String, String> jdmap) {
        JDPayAuthor jdPayAuthor = new JDPayAuthor();
        String orderId = jdmap.get("orderId");
        String merchant = jdmap.get("merchant");

        String appId = jdmap.get("appId");
        String signData = jdmap.get("signData");

        jdPayAuthor.author(CHwebViewActivity.this, orderId, merchant, appId,
                signData);
    }

    /**
     * Builds and signs the request locally: the nonce and timestamp come from WechatUtil, the
     * package is "Sign=WXPay", and the signature is WechatUtil.sign over the request with key.
     */
    private void sendPayReq(String appid, String partnerid, String prepayid,
                            String key) {
        api = WXAPIFactory.createWXAPI(this, appid, false);
        api.registerApp(appid);
        // Publishes the app id, this activity and its wxCancel through UrlConstant. These fields
        // are set before the install check, so they are set even when the check fails.
        UrlConstant.app_id = appid;
        UrlConstant.mactivity = this;
        UrlConstant.wxcallback = this;
        boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled()
                && api.isWXAppSupportAPI();
        // If WeChat is not installed or does not support the API, only a toast is shown and the
        // page gets no script call.
        if (!sIsWXAppInstalledAndSupported) {
            Toast.makeText(this, "请先安装微信客户端或您的微信版本不支持支付", Toast.LENGTH_SHORT).show();
            return;
        }
        PayReq req = new PayReq();
        req.appId = appid;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.nonceStr = WechatUtil.getNonceStr();
        req.timeStamp = String.valueOf(WechatUtil.getTime());
        req.packageValue = "Sign=WXPay";
        req.sign = WechatUtil.sign(req, key);
        api.sendReq(req);
    }

    /**
     * Used by the JavaScript bridge. Every request field, including the nonce, timestamp, package
     * and sign, is taken unchanged from the map keys appid, partnerid, prepayid, noncestr,
     * timestamp, package and sign.
     */
    private void sendPayReq(Map<String, String> wxmap) {
        api = WXAPIFactory.createWXAPI(this, wxmap.get("appid"), false);
        api.registerApp(wxmap.get("appid"));
        UrlConstant.app_id = wxmap.get("appid");
        UrlConstant.mactivity = this;
        UrlConstant.wxcallback = this;
        boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled()
                && api.isWXAppSupportAPI();
        if (!sIsWXAppInstalledAndSupported) {
            Toast.makeText(this, "请先安装微信客户端或您的微信版本不支持支付", Toast.LENGTH_SHORT).show();
            return;
        }
        PayReq req = new PayReq();
        req.appId = wxmap.get("appid");
        req.partnerId = wxmap.get("partnerid");
        req.prepayId = wxmap.get("prepayid");
        req.nonceStr = wxmap.get("noncestr");
        req.timeStamp = wxmap.get("timestamp");
        req.packageValue = wxmap.get("package");
        req.sign = wxmap.get("sign");
        api.sendReq(req);
    }

    /**
     * Called through WXCancelCallback; it runs the page's cancelPay() rather than closing the
     * activity.
     */
    @Override
    public void wxCancel() {
        webView.loadUrl("javascript:cancelPay()");
    }


}
