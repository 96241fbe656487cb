/*
 * Writes one INFO log entry about a request passed as any object. Null and non-HTTP objects get a
 * one-line note, while an HTTP request is built into one multi-line message with its method, URI,
 * query, client address, headers and parameters.
 */
package com.rennero.raymedi.common.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Logs what a failed request carried, to trace the failure.
 */
public class DebugUtil {

    private static final Logger logger = Logger.getLogger("DebugUtil.class");

    /**
     * Logs the request: for an HTTP request its method, address, query, headers and
     * parameters (passwords left out); for any other request object its text.
     */
    public static void printRequestDetails(Object request) {
        if (request == null) {
            logger.log(Level.INFO, "Request details: none");
            return;
        }
        if (!(request instanceof HttpServletRequest)) {
            logger.log(Level.INFO, "Request details (" + request.getClass().getName() + "): " + request);
            return;
        }
        HttpServletRequest req = (HttpServletRequest) request;
        StringBuilder sb = new StringBuilder(512);
        sb.append("Request details: ").append(req.getMethod()).append(' ').append(req.getRequestURI());
        if (req.getQueryString() != null) {
            sb.append('?').append(req.getQueryString());
        }
        sb.append(" from ").append(req.getRemoteAddr());
        // The servlet API lets getHeaderNames return null when the container denies header access,
        // so the loop tests for null.
        Enumeration<String> headers = req.getHeaderNames();
        while (headers != null && headers.hasMoreElements()) {
            String name = headers.nextElement();
            // Header names are matched ignoring case, so "Cookie" and "AUTHORIZATION" are skipped
            // too.
            if (!"authorization".equalsIgnoreCase(name) && !"cookie".equalsIgnoreCase(name)) {
                sb.append("\n  header ").append(name).append(": ").append(req.getHeader(name));
            }
        }
        for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
            // Lowercasing in the ENGLISH locale keeps the match independent of the default locale;
            // "userPassword" and "PASSWORD2" are both skipped.
            if (param.getKey().toLowerCase(Locale.ENGLISH).contains("password")) {
                continue;
            }
            // A parameter sent several times appears once with its values comma-joined, e.g. "id =
            // 3,7".
            sb.append("\n  param ").append(param.getKey()).append(" = ").append(String.join(",", param.getValue()));
        }
        logger.log(Level.INFO, sb.toString());
    }
}
