package com.rennero.raymedi.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish (ECB) decryption of values stored or sent encrypted, and the cipher that
 * CommonUtil encrypts with. The key is the UTF-8 bytes of the key text.
 */
public class BlowFishUtil {

    /**
     * Decrypts a value encrypted without padding (the sender fills the last block
     * with zero bytes or spaces, which are dropped here).
     */
    public static String blowfishDecryptionWithNoPadding(byte[] encrypted, String key) throws GeneralSecurityException {
        byte[] plain = cipher(Cipher.DECRYPT_MODE, "Blowfish/ECB/NoPadding", key).doFinal(encrypted);
        int end = plain.length;
        while (end > 0 && (plain[end - 1] == 0 || plain[end - 1] == ' ')) {
            end--;
        }
        return new String(plain, 0, end, StandardCharsets.UTF_8);
    }

    /** Decrypts a value given as hexadecimal text (Blowfish/ECB/PKCS5Padding). */
    public static String decryptString(String encryptedHex, String key) throws GeneralSecurityException {
        if (encryptedHex == null) {
            return null;
        }
        return CommonUtil.blowfishDecryption(hexToBytes(encryptedHex.trim()), key);
    }

    static Cipher cipher(int mode, String transformation, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return cipher;
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length of hexadecimal text");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
