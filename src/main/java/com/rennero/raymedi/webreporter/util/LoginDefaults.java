/*
 * Builds JSON strings a client reads after login. getUserData copies a fixed list of session
 * attributes, and getVersions collects the product versions from WebReporterUtil and
 * InitWebReporterServlet. Both return null instead of throwing when anything fails, so callers
 * must handle a null result.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The details a client gets after login, each as a JSON object: the logged in user
 * (from the session) and the product versions.
 */
public class LoginDefaults {

    private static final Logger logger = Logger.getLogger("LoginDefaults.class");

    /**
     * Names and order of the keys in the user JSON. An attribute missing from the session still
     * appears as a key, with JSON null.
     */
    private static final String[] USER_ATTRIBUTES = {"LOGIN_ID", "USER_ID", "USER_NAME", "USER_TYPE", "ROLE_ID",
        "HAS_ADMIN_RIGHTS", "REP_CODE", "REP_TYPE", "CUST_CODE", "COMPANY_NAME", "companyTRcode"};

    /** The session's user details, null when nobody is logged in. */
    public static String getUserData(HttpServletRequest request) {
        // Passing false keeps this call from creating a session for an anonymous request. LOGIN_ID
        // is the attribute that marks a logged-in user.
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("LOGIN_ID") == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            for (String name : USER_ATTRIBUTES) {
                Object value = session.getAttribute(name);
                // Each value is written as its toString text, so a Boolean true becomes the JSON
                // string "true", not a JSON boolean.
                json.put(name, value == null ? JSONObject.NULL : value.toString());
            }
            return json.toString();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while reading the user data", e);
            return null;
        }
    }

    /** The WebReporter and base product versions. */
    public static String getVersions(HttpServletRequest request) {
        try {
            JSONObject json = new JSONObject();
            json.put("webReporterVersion", WebReporterUtil.getWebReporterVersionNumber());
            // Null is written as JSONObject.NULL so the key is always present, because org.json's
            // put with a plain null removes the key.
            json.put("baseProduct", InitWebReporterServlet.base_product == null ? JSONObject.NULL : InitWebReporterServlet.base_product);
            json.put("baseProductVersion", WebReporterUtil.getCurrentBaseProductVersion());
            return json.toString();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while reading the versions", e);
            return null;
        }
    }
}
