/*
 * URL-encodes text as UTF-8 for request fields, mapping null to empty text and falling back to the
 * raw text if encoding throws.
 */
package com.dalterio.framework.utils;

import java.net.URLEncoder;

/**
 * 文本按 UTF-8 做 URL 编码（昵称等可能含特殊字符的字段）
 */
public class StringEncoder {

    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Form encoding: a space becomes "+" rather than "%20".
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
