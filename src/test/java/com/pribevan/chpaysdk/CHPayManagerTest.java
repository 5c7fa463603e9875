/*
 * Checks how CHPayManager starts a payment against the local server. A good reply opens
 * CHwebViewActivity with the cashier address and order number. A bad order, an error status, a
 * reply without cashier addresses or an unreachable server is each reported through payFaile.
 * RSAUtil output is also checked to decrypt back in 128-byte blocks.
 */
package com.pribevan.chpaysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.pribevan.chpaysdk.activity.CHwebViewActivity;
import com.pribevan.chpaysdk.encryutil.RSAUtil;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Test;

public class CHPayManagerTest extends PayTestBase {

    @Test
    public void startsCashierWithEncryptedOrder() {
        Intent intent = cashierIntent();
        assertEquals(CHwebViewActivity.class.getName(), intent.getComponent().getClassName());
        Bundle bundle = intent.getBundleExtra("bundle");
        // The cashier gets cashUrl2 from the reply, not cashUrl.
        assertEquals("https://cash.test/b", bundle.getString("cashUrl"));
        assertEquals("20261216001", bundle.getString("order_no"));
        byte[] sent = Base64.getDecoder().decode(received);
        // More than one whole 128-byte block shows the order went to the server RSA-encrypted in
        // several blocks under a 1024-bit key, and the host has not been called yet.
        assertTrue(sent.length > 128 && sent.length % 128 == 0);
        assertTrue(results.isEmpty());
    }

    @Test
    public void reportsWhyPaymentCannotStart() {
        // The cases, in order: a null order, a 400 whose respMsg is passed through, a 200 reply
        // with no cashier addresses, and a stopped server. Their messages mean incomplete
        // parameters, duplicate order number, no payment method enabled, and network access error.
        pay(null, 200, CASH_ANSWER);
        pay(order(), 400, "{\"respMsg\":\"订单号重复\"}");
        pay(order(), 200, "{\"respMsg\":\"成功\"}");
        server.stop(0);
        pay(order(), 200, CASH_ANSWER);
        assertEquals(List.of("payFaile:参数不完整", "payFaile:订单号重复", "payFaile:您还没有开通任何缴费方式",
                "payFaile:网络访问错误"), results);
    }

    @Test
    public void encryptsLongDataInBlocks() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        byte[] data = new byte[500];
        Arrays.fill(data, (byte) 'x');
        byte[] sealed = RSAUtil.encryptByPublicKey(data,
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        for (int offset = 0; offset < sealed.length; offset += 128) {
            opened.write(cipher.doFinal(sealed, offset, 128));
        }
        assertArrayEquals(data, opened.toByteArray());
    }
}
