/*
 * Relays GET and POST requests arriving under /WebReporter/forward/ to another service and copies
 * the reply back. The first path segment after that prefix picks the target base URL from a
 * project property, and the rest of the path plus the query string is appended. All request
 * headers, and for POST the body, go to HttpUtils.getResponse, whose status code and body become
 * this response.
 */
package com.rennero.raymedi.webreporter.servlet;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.HttpUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestForwarder extends HttpServlet {

    private static final Logger logger = Logger.getLogger(RequestForwarder.class.getSimpleName() + ".class");

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request  servlet request
     * @param response servlet response
     * @throws IOException      if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        forwardRequest("GET", request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request  servlet request
     * @param response servlet response
     * @throws IOException      if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        forwardRequest("POST", request, response);
    }

    private static void forwardRequest(String method, HttpServletRequest req, HttpServletResponse res) throws IOException {
        try {
            boolean isPost = method.equals("POST");
            String baseUrl = null;
            // The part after /WebReporter/forward/ is kept as the relative URL, and a URI without
            // that segment throws into the 400 branch. For /WebReporter/forward/Alert/list the
            // module is Alert and the relative URL is Alert/list.
            String requestUrl = req.getRequestURI().split("/WebReporter/forward/")[1];
            String module = requestUrl.split("/")[0];
            if (module.equalsIgnoreCase("Alert")) {
                baseUrl = DatabaseUtil.getProjectProperty("TRUEALERT_BASE_URL");
            }
            String url = baseUrl + requestUrl;
            url += req.getQueryString() != null ? "?" + req.getQueryString() : "";
            Enumeration headerNames = req.getHeaderNames();
            Map<String, Object> headers = new LinkedHashMap<>();
            // When a header repeats, each later value replaces the earlier one in the map, so only
            // the last value per name is forwarded.
            while (headerNames.hasMoreElements()) {
                String key = (String) headerNames.nextElement();
                Enumeration headerValues = req.getHeaders(key);
                while (headerValues.hasMoreElements()) {
                    headers.put(key, headerValues.nextElement());
                }
            }
            String data = null;
            logger.log(Level.INFO, "REQUEST URL ::::  " + url);
            logger.log(Level.INFO, "REQUEST HEADERS ::::  " + headers.keySet());
            if (isPost) {
                // POST bodies are read as text lines and rejoined with the platform line
                // separator.
                data = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
                logger.log(Level.INFO, "REQUEST DATA ::::  " + data);
            }
            Map<String, Object> response = HttpUtils.getResponse(url, headers, data, method);
            logger.log(Level.INFO, "RESPONSE CODE :::: " + response.get("responseCode"));
            logger.log(Level.INFO, "RESPONSE :::: " + response.get("response"));
            res.setStatus((Integer) response.get("responseCode"));
            res.getOutputStream().write(response.get("response").toString().getBytes());
        } catch (Exception e) {
            // Any failure, upstream or local, is reported as status 400 with the exception message
            // as the body.
            res.setStatus(400);
            res.getOutputStream().write(e.getMessage().getBytes());
            logger.log(Level.SEVERE, "Exception occurs", e);
        }

    }

}
