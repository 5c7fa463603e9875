// Stand-in for the UnionPay SDK (a billing service, not rebuilt): starts the UnionPay app for request
// code 10; its answer comes back to onActivityResult with "pay_result".
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        activity.startActivityForResult(new Intent().setPackage("com.unionpay.uppay")
                .putExtra("tn", tn).putExtra("mode", mode), 10);
        return 0;
    }
}
