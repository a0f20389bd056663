/*
 * Form-encodes text as UTF-8, where a space becomes "+", and returns the text unchanged if
 * encoding throws.
 */
package com.belsano.jiamima.futil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncodeUtils {
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
