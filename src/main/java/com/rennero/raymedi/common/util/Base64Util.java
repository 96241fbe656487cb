package com.rennero.raymedi.common.util;

import java.util.Base64;

/**
 * Base64 text to bytes and back.
 */
public class Base64Util {

    public static byte[] base64ToByteArray(String text) {
        return Base64.getMimeDecoder().decode(text.trim());
    }

    public static String byteArrayToBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
