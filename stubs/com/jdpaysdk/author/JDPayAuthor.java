// Stand-in for the JD Pay SDK (a billing service, not rebuilt): starts the JD app for a result; its
// answer comes back to onActivityResult as result code 1024 with "jdpay_Result".
package com.jdpaysdk.author;

import android.app.Activity;
import android.content.Intent;

public class JDPayAuthor {

    public void author(Activity activity, String orderId, String merchant, String appId, String signData) {
        activity.startActivityForResult(new Intent().setPackage("com.jingdong.app.mall")
                .putExtra("orderId", orderId).putExtra("merchant", merchant)
                .putExtra("appId", appId).putExtra("signData", signData), 1024);
    }
}
