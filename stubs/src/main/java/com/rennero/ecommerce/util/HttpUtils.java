/* STAND-IN: for the e-commerce library's HTTP helper (com.rennero.ecommerce.util).
 * Sends a request to the URL and answers its body (the status code is logged). A body given with
 * the GET is written out, which makes the JDK's HttpURLConnection send it as a POST. */
package com.rennero.ecommerce.util;

import com.rennero.common.fw.comm.util.CmnlUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpUtils {

    private static final Logger logger = Logger.getLogger("HttpUtils.class");

    public static HttpResponse doGetRequest(String url, Map<String, String> headers, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(60 * 1000);
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.getOutputStream().write(body.getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            logger.log(Level.INFO, "Response from " + url + " : " + code);
            return new HttpResponse(CmnlUtil.body(conn, code));
        } finally {
            conn.disconnect();
        }
    }
}
