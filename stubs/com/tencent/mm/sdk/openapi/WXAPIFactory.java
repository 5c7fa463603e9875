// Stand-in for the WeChat SDK's factory (a billing service, not rebuilt): WeChat counts as installed
// when the PackageManager knows its package; a request goes to that package as an Intent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    private static final String WECHAT = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String appId) {
                return isWXAppInstalled();
            }

            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            public boolean isWXAppSupportAPI() {
                return isWXAppInstalled();
            }

            public boolean sendReq(PayReq req) {
                context.startActivity(new Intent().setPackage(WECHAT)
                        .putExtra("appId", req.appId).putExtra("partnerId", req.partnerId)
                        .putExtra("prepayId", req.prepayId).putExtra("nonceStr", req.nonceStr)
                        .putExtra("timeStamp", req.timeStamp).putExtra("packageValue", req.packageValue)
                        .putExtra("sign", req.sign));
                return true;
            }
        };
    }
}
