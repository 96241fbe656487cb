/*
 * Static settings are set when the class loads, in declaration order. appDir comes from the system
 * property, webDir is derived from appDir and sqlScriptDir from webDir; each is null when the one
 * before it is null. The remaining fields are plain defaults.
 */
package com.rennero.raymedi.common.util;

import java.io.File;

/**
 * Application wide settings of the common module. appDir is the folder that holds
 * db_config.ini, given by the system property raymedi.app.path.
 */
public class SetupConfig {

    public static String appDir = dirOf(System.getProperty("raymedi.app.path"));
    /**
     * For appDir /opt/rm/app/, webDir is the canonical form of /opt/rm/app/../src/main/webapp,
     * which is /opt/rm/src/main/webapp/ with a trailing separator.
     */
    public static String webDir = appDir == null ? null : dirOf(appDir + ".." + File.separator + "src" + File.separator + "main" + File.separator + "webapp");
    public static String sqlScriptDir = webDir == null ? null : webDir + ".." + File.separator + "sqlscript" + File.separator;
    public static String app_home;
    public static boolean connection_standalone = false;
    /**
     * The default mail server is localhost on port 25, without login or TLS.
     */
    public static SendMailConfig defaultSendMailConfig = new SendMailConfig("localhost", "", "", 25, false, false);
    public static String res_main_title = "RayMedi WebReporter";
    public static int default_report_numRows = 25;
    public static String PRODUCT_NAME;
    public static String deviceUUID;
    public static boolean callSmartReport = false;

    /**
     * Blank input gives null. Otherwise the canonical path is returned with a trailing separator,
     * and the absolute path is used when canonicalising throws an IOException.
     */
    private static String dirOf(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        try {
            return new File(path.trim()).getCanonicalPath() + File.separator;
        } catch (java.io.IOException e) {
            return new File(path.trim()).getAbsolutePath() + File.separator;
        }
    }
}
