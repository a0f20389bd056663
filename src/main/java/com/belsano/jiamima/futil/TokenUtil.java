/*
 * Two static helpers: one hashes two strings joined end to end, the other Base64-decodes an upload
 * token into UTF-8 text.
 */
package com.belsano.jiamima.futil;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class TokenUtil {
    /**
     * 请求签名：MD5(a + b)。
     */
    public static String sign(String a, String b) {
        return HashUtil.hash(a + b);
    }

    /**
     * 服务器下发的上传 token 是 Base64 编码的。
     */
    public static String convertUpToken(String upToken) {
        // Base64.DEFAULT tolerates line breaks in the token; input with bad padding makes decode
        // throw IllegalArgumentException.
        return new String(Base64.decode(upToken, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
