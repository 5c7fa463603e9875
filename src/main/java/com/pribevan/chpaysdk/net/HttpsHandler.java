/*
 * Posts a UTF-8 body to a URL on a background thread and reports the outcome on the main thread
 * through hooks that subclasses override. getHttpsResponse first queues START. The thread then
 * sends SUCCESS with the response text for 2xx codes, FAILURE with the error body text for other
 * codes, or ERROR with the IOException. handleMessage routes each one to its on-method, and each
 * on-method does nothing unless it is overridden.
 */
package com.pribevan.chpaysdk.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 网络请求：子线程中POST，结果在主线程回调
 */
public class HttpsHandler extends Handler {
    private static final int START = 0;
    private static final int SUCCESS = 1;
    private static final int FAILURE = 2;
    private static final int ERROR = 3;

    public HttpsHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * 加载框由调用方显示和关闭
     */
    public void getHttpsResponse(Activity activity, final String url, final String body,
                                 boolean showDialog, ProgressDialog dialog) {
        // START goes into the main queue before the thread starts, so onHttpStart always runs
        // before any result hook.
        sendEmptyMessage(START);
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int code = conn.getResponseCode();
                    boolean ok = code >= 200 && code < 300;
                    // getErrorStream can be null when the server sent no body; read then returns
                    // an empty string.
                    String text = read(ok ? conn.getInputStream() : conn.getErrorStream());
                    obtainMessage(ok ? SUCCESS : FAILURE, text).sendToTarget();
                } catch (IOException e) {
                    // Here msg.obj is the IOException itself, not a String, so onHttpError must
                    // not cast it to text.
                    obtainMessage(ERROR, e).sendToTarget();
                }
            }
        }.start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return out.toString("UTF-8");
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case START:
                onHttpStart(msg);
                break;
            case SUCCESS:
                onHttpSuccess(msg);
                break;
            case FAILURE:
                onHttpFailure(msg);
                break;
            // ERROR, and any other code, ends up in onHttpError.
            default:
                onHttpError(msg);
        }
    }

    public void onHttpStart(Message msg) {
    }

    public void onHttpSuccess(Message msg) {
    }

    public void onHttpFailure(Message msg) {
    }

    public void onHttpError(Message msg) {
    }
}
