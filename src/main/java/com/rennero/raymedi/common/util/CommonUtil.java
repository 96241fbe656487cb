package com.rennero.raymedi.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * Small helpers shared by the modules: text checks, the settings map, Blowfish
 * encryption of stored secrets and the application's scheduler.
 */
public class CommonUtil {

    private static final Logger logger = Logger.getLogger("CommonUtil.class");

    /** The project properties (PROP_NAME to PROP_VALUE), loaded by loadCommonMapList. */
    public static final Map<String, String> commonMap = new ConcurrentHashMap<String, String>();

    /** The one scheduler of the application (the one CommonSchedulerUtil schedules on). */
    public static Scheduler getScheduler() throws SchedulerException {
        return CommonSchedulerUtil.getScheduler();
    }

    /** True when the value holds text other than blanks and the word null. */
    public static boolean isNotNull(String value) {
        return value != null && value.trim().length() > 0 && !"null".equalsIgnoreCase(value.trim());
    }

    /** True when the value holds text other than blanks. */
    public static boolean isValidString(String value) {
        return value != null && value.trim().length() > 0;
    }

    /** Loads the project properties into commonMap. */
    public static void loadCommonMapList() throws SQLException {
        ResultSet rs = DatabaseUtil.getResultSet("select PROP_NAME, PROP_VALUE from PROJECT_PROPERTIES");
        try {
            commonMap.clear();
            while (rs.next()) {
                String name = rs.getString("PROP_NAME");
                String value = rs.getString("PROP_VALUE");
                if (name != null && value != null) {
                    commonMap.put(name.trim().toUpperCase(), value);
                }
            }
        } finally {
            DatabaseUtil.closeResultSet(rs);
        }
        logger.log(Level.INFO, "Loaded " + commonMap.size() + " project properties");
    }

    /** The text encrypted with Blowfish (ECB, PKCS5 padding) under the key text. */
    public static byte[] blowfishEncryption(String text, String key) throws GeneralSecurityException {
        return BlowFishUtil.cipher(Cipher.ENCRYPT_MODE, "Blowfish/ECB/PKCS5Padding", key).doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text that blowfishEncryption encrypted under the same key. */
    public static String blowfishDecryption(byte[] encrypted, String key) throws GeneralSecurityException {
        return new String(BlowFishUtil.cipher(Cipher.DECRYPT_MODE, "Blowfish/ECB/PKCS5Padding", key).doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
