/*
 * Encrypts a string with DES in ECB mode with PKCS5 padding under the fixed KEY, then
 * Base64-encodes it without line breaks. A 5-byte input pads to 8 cipher bytes and gives 12 Base64
 * characters.
 */
package com.jx.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 请求参数p的加密：DES（ECB，PKCS5填充）后Base64。密钥须与检票服务器一致。
 */
public class JingxinDesUtil {

    private static final String KEY = "YOUR_KEY";

    public static String encode(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
        return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
