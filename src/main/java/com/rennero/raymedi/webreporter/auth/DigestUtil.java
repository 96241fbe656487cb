package com.rennero.raymedi.webreporter.auth;

/**
 * Message digests of text.
 */
public class DigestUtil {

    /**
     * The MD5 digest of the text (UTF-8) as 32 lower case hex digits.
     */
    public static String getMD5(String text) {
        return com.rennero.raymedi.common.util.DigestUtil.getMD5(text);
    }
}
