/*
 * Drives the CHwebViewActivity cashier under Robolectric. Each test opens it through a real order
 * flow and calls the page's dopay JavaScript interface by reflection. It then checks which result
 * code reaches the host's CHCallBack, whether the activity finishes, and what the WebView loads.
 * Alipay and Baidu wallet cancel first and then pay, WeChat needs its app, JD Pay and UnionPay
 * answer through activity results, and links stay in the page or open outside it.
 */
package com.pribevan.chpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.baidu.paysdk.api.BaiduPay;
import com.pribevan.chpaysdk.activity.CHwebViewActivity;
import com.pribevan.chpaysdk.net.UrlConstant;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CHwebViewActivityTest extends PayTestBase {
    private CHwebViewActivity cashier;
    private ViewGroup page;
    private WebView web;

    /**
     * Relies on this layout: the content view's first child is the page, whose first child is the
     * title bar and whose third child is the WebView.
     */
    private void open() {
        // Runs a full payment through pay(), so the cashier starts from a real Intent; calling
        // open() again replaces these fields with a new cashier.
        cashier = Robolectric.buildActivity(CHwebViewActivity.class, cashierIntent()).setup().get();
        page = (ViewGroup) ((ViewGroup) cashier.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) page.getChildAt(2);
    }

    /** Calls the page's JavaScript interface "dopay". */
    private void dopay(String method, String... args) throws Exception {
        // getMethod finds only public methods, so the target must be public and take exactly
        // args.length String parameters; setAccessible allows the call when the interface class
        // itself is not public.
        Object dopay = shadowOf(web).getJavascriptInterface("dopay");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method call = dopay.getClass().getMethod(method, types);
        call.setAccessible(true);
        call.invoke(dopay, (Object[]) args);
    }

    /**
     * The last loaded URL also records javascript: calls, which is how page notifications such as
     * cancelPay() are checked.
     */
    private String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void opensCashierAndCancels() {
        open();
        // Opening loads the reply's cashUrl2 with "/0" appended, in a window placed at the bottom
        // of the screen.
        assertEquals("https://cash.test/b/0", lastUrl());
        ViewGroup titleBar = (ViewGroup) page.getChildAt(0);
        assertEquals("选择支付方式", ((TextView) titleBar.getChildAt(1)).getText().toString());
        assertEquals(Gravity.BOTTOM, cashier.getWindow().getAttributes().gravity);
        // The title bar's first child closes the cashier: the host gets "1", a cancel, and the
        // activity finishes.
        titleBar.getChildAt(0).performClick();
        assertEquals(List.of("dlPayResult:1"), results);
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void backKeyGoesBackThenCancels() {
        open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history, back moves the WebView back and keeps the cashier open; without history,
        // back counts as a cancel.
        shadowOf(web).setCanGoBack(true);
        cashier.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(cashier.isFinishing());
        shadowOf(web).setCanGoBack(false);
        cashier.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(List.of("dlPayResult:1"), results);
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void pageCallbacksReportResults() throws Exception {
        open();
        // Paystates "0" and "3" tell the host nothing and keep the cashier open; "3" only shows
        // its message in a dialog.
        dopay("callback", "0", "");
        dopay("callback", "3", "请使用储蓄卡");
        assertEquals("请使用储蓄卡", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        boolean[] confirmed = {false};
        // A page alert becomes a native dialog, and clicking its positive button confirms the
        // JsResult.
        shadowOf(web).getWebChromeClient().onJsAlert(web, lastUrl(), "余额不足", new JsResult(r -> confirmed[0] = true));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("余额不足", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> confirmed[0]);
        assertTrue(confirmed[0]);
        assertTrue(results.isEmpty());
        assertFalse(cashier.isFinishing());
        // Paystates 2, 4 and 5 each finish the cashier, so a new one is opened for the next call.
        // Together with acfinish, the host gets "0", "-1", "2" and "1" in that order.
        for (String paystate : new String[]{"2", "4", "5"}) {
            dopay("callback", paystate, "");
            assertTrue(cashier.isFinishing());
            open();
        }
        dopay("acfinish");
        assertTrue(cashier.isFinishing());
        assertEquals(List.of("dlPayResult:0", "dlPayResult:-1", "dlPayResult:2", "dlPayResult:1"), results);
    }

    @Test
    public void alipayCancelledThenPaid() throws Exception {
        open();
        dopay("startPayWay", "alipay", "order_info");
        // Payment runs on its own thread, so the test polls. PayTask's default 6001 is a cancel,
        // which only makes the page run cancelPay() and tells the host nothing.
        await(() -> "javascript:cancelPay()".equals(lastUrl()));
        assertEquals("javascript:cancelPay()", lastUrl());
        PayTask.setResultStatus("9000");
        dopay("startPayWay", "alipay", "order_info");
        await(() -> !results.isEmpty());
        // The status is static, so it goes back to 6001 for later tests.
        PayTask.setResultStatus("6001");
        assertEquals(List.of("dlPayResult:0"), results);
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void baiduWalletCancelledThenPaid() throws Exception {
        open();
        dopay("startPayWay", "bfb", "order_info");
        // As with Alipay, state 2 only tells the page; state 0 reports "0" to the host and
        // finishes the cashier.
        await(() -> "javascript:cancelPay()".equals(lastUrl()));
        assertEquals("javascript:cancelPay()", lastUrl());
        BaiduPay.setStateCode(0);
        dopay("startPayWay", "bfb", "order_info");
        await(() -> !results.isEmpty());
        // Puts back the static default of 2 for later tests.
        BaiduPay.setStateCode(2);
        assertEquals(List.of("dlPayResult:0"), results);
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void wechatNeedsItsAppThenSendsRequest() throws Exception {
        open();
        String json = "{\"appid\":\"wx01\",\"partnerid\":\"p01\",\"prepayid\":\"prepay01\",\"noncestr\":\"n01\","
                + "\"timestamp\":\"1765900000\",\"package\":\"Sign=WXPay\",\"sign\":\"SIGN01\"}";
        // Without WeChat installed, the SDK shows a toast and sends nothing. Once the package
        // exists, the JSON fields go into the request sent to WeChat, and the server's sign is
        // passed on unchanged.
        dopay("startPayWay", "wechat", json);
        assertEquals("请先安装微信客户端或您的微信版本不支持支付", ShadowToast.getTextOfLatestToast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(cashier.getPackageManager()).installPackage(wechat);
        dopay("startPayWay", "wechat", json);
        Intent sent = shadowOf(cashier).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("prepay01", sent.getStringExtra("prepayId"));
        assertEquals("SIGN01", sent.getStringExtra("sign"));
        // Sending the request sets UrlConstant.wxcallback; calling it makes the cashier page run
        // cancelPay().
        UrlConstant.wxcallback.wxCancel();
        assertEquals("javascript:cancelPay()", lastUrl());
    }

    @Test
    public void jdPayAnswerReachesHost() throws Exception {
        open();
        dopay("startPayWay", "jdpay", "{\"orderId\":\"jd01\",\"merchant\":\"m01\",\"appId\":\"a01\",\"signData\":\"s01\"}");
        IntentForResult started = shadowOf(cashier).getNextStartedActivityForResult();
        assertEquals("jd01", started.intent.getStringExtra("orderId"));
        // JD Pay answers through onActivityResult with result code 1024; a jdpay_Result whose
        // payStatus is JDP_PAY_SUCCESS reaches the host as "0".
        shadowOf(cashier).receiveResult(started.intent, 1024,
                new Intent().putExtra("jdpay_Result", "{\"payStatus\":\"JDP_PAY_SUCCESS\"}"));
        assertEquals(List.of("dlPayResult:0"), results);
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void unionPayAnswerReachesHost() throws Exception {
        open();
        // The bank option starts UnionPay with tn under request code 10; a pay_result of fail
        // reaches the host as "-1" and finishes the cashier.
        dopay("startPayWay", "bank", "tn01");
        IntentForResult started = shadowOf(cashier).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        assertEquals("tn01", started.intent.getStringExtra("tn"));
        shadowOf(cashier).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "fail"));
        assertEquals(List.of("dlPayResult:-1"), results);
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void linksOpenOutsideOrInPage() {
        open();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A weixin: link is opened with ACTION_VIEW under request code 20, and when it returns the
        // page runs payResult().
        client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=wx01");
        IntentForResult started = shadowOf(cashier).getNextStartedActivityForResult();
        assertEquals(20, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        shadowOf(cashier).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:payResult()", lastUrl());
        // A link on the cashier's host loads inside the WebView; a link to another host goes to an
        // outside activity, and the page stays where it was.
        client.shouldOverrideUrlLoading(web, "https://cash.test/bank");
        assertEquals("https://cash.test/bank", lastUrl());
        client.shouldOverrideUrlLoading(web, "https://other.test/pay");
        assertEquals("https://cash.test/bank", lastUrl());
        assertEquals("https://other.test/pay", shadowOf(cashier).getNextStartedActivity().getDataString());
        boolean[] cancelled = {false};
        // An SSL error is answered by cancelling the load.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }
}
