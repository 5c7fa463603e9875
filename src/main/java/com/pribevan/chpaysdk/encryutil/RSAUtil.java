/*
 * Encrypts bytes with an RSA public key given as Base64 X.509 text. It splits the input into
 * PKCS#1-sized blocks and joins each block's ciphertext.
 */
package com.pribevan.chpaysdk.encryutil;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密
 */
public class RSAUtil {

    /**
     * 公钥分段加密
     *
     * @param data      明文
     * @param publicKey X.509公钥（Base64）
     */
    public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS1 每段最多 密钥字节数-11
        int block = key.getModulus().bitLength() / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return out.toByteArray();
    }
}
