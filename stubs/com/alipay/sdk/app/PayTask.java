// Stand-in for the Alipay SDK (a billing service, not rebuilt): answers "6001" (cancelled, unpaid)
// unless a test sets another resultStatus.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return Collections.singletonMap("resultStatus", resultStatus);
    }
}
