/*
 * Builds the values for a WeChat app pay request: a random nonce, a Unix timestamp in seconds, and
 * an upper-case MD5 signature over the request fields joined with the merchant key.
 */
package com.pribevan.chpaysdk.encryutil;

import com.tencent.mm.sdk.modelpay.PayReq;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * 微信APP支付签名
 */
public class WechatUtil {

    public static String getNonceStr() {
        // A UUID without its hyphens gives 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 时间戳（秒）
     */
    public static long getTime() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 按参数名排序的 key=value 串加上 &key=商户密钥，MD5 后转大写
     */
    public static String sign(PayReq req, String key) {
        // The fields are already in alphabetical order of parameter name, which this signature
        // needs; a new field must be inserted in that order.
        String text = "appid=" + req.appId + "&noncestr=" + req.nonceStr
                + "&package=" + req.packageValue + "&partnerid=" + req.partnerId
                + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
                + "&key=" + key;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5)).toUpperCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
