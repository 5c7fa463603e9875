/*
 * Base for the SDK's Robolectric tests. Each test gets a new local HTTP server, sets its status
 * and reply, and has UrlConstant.payServer point at it, and every CHCallBack call is logged as
 * text in results. pay() starts a payment from a new host activity and polls with await() until
 * the host hears back or an activity is started.
 */
package com.pribevan.chpaysdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pribevan.chpaysdk.activity.CHPayManager;
import com.pribevan.chpaysdk.callback.CHCallBack;
import com.pribevan.chpaysdk.dao.CHOrder;
import com.pribevan.chpaysdk.net.UrlConstant;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the SDK in a Robolectric host activity against a local stand-in of the payment server. */
@RunWith(RobolectricTestRunner.class)
public abstract class PayTestBase {
    protected static final String CASH_ANSWER = "{\"cashUrl\":\"https://cash.test/a\",\"cashUrl2\":\"https://cash.test/b\","
            + "\"amount\":\"0.01\",\"body\":\"话费充值一百元\",\"order_no\":\"20261216001\",\"subject\":\"话费\"}";
    protected HttpServer server;
    /**
     * Volatile because the server thread reads status and answer and writes received, while the
     * test thread sets and checks them.
     */
    protected volatile int status;
    protected volatile String answer;
    protected volatile byte[] received;
    /** What the host app's CHCallBack was told. */
    protected final List<String> results = new ArrayList<>();
    protected final CHCallBack callback = new CHCallBack() {
        public void payFaile(String msg) {
            results.add("payFaile:" + msg);
        }

        public void dlPayResult(String result) {
            results.add("dlPayResult:" + result);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, which is read back below to build payServer.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path stores the request body and answers with the status and text last set by
        // pay().
        server.createContext("/", exchange -> {
            received = exchange.getRequestBody().readAllBytes();
            byte[] body = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        UrlConstant.payServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected static CHOrder order() {
        CHOrder order = new CHOrder();
        order.setOrder_no("20261216001");
        order.setAmount("0.01");
        order.setSubject("话费");
        order.setBody("中国移动话费充值一百元，到账后短信通知，请核对手机号码");
        return order;
    }

    /** Starts a payment from a host activity with the server's answer and waits for its outcome. */
    protected Activity pay(CHOrder order, int status, String answer) {
        this.status = status;
        this.answer = answer;
        // Counting from the current size lets several pay() calls share one results list, as the
        // failure test does.
        int before = results.size();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CHPayManager.getInstance(host).startCHPaysdk(order, callback);
        // On success the cashier is the started activity, so that also ends the wait.
        await(() -> results.size() > before || shadowOf(host).peekNextStartedActivity() != null);
        return host;
    }

    protected Intent cashierIntent() {
        return shadowOf(pay(order(), 200, CASH_ANSWER)).getNextStartedActivity();
    }

    protected static void await(BooleanSupplier done) {
        // At most 250 rounds of 20 ms, about five seconds; on timeout it returns quietly, so
        // callers assert the outcome themselves.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling the main looper runs messages posted by background threads, such as
            // HttpsHandler and DLPayResulthandler results, on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
