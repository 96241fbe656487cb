/*
 * Sends one HTTP request to an external URL and returns the status code and body in a map.
 * getResponse applies the headers and method and writes an optional UTF-8 body. It then reads the
 * body from the input stream for 200 or 201 and from the error stream otherwise.
 */
package com.rennero.raymedi.webreporter.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util methods to connect with external urls
 *
 */
public class HttpUtils {

    private static final Logger logger = Logger.getLogger("HttpUtils.class");

    /**
     * Returns the response for the url with method, headers and body
     *
     * @param urlString target url
     * @param headers request headers, may be null
     * @param body request body, may be null
     * @param method HTTP method
     * @return Response code and Response
     */
    public static Map<String, Object> getResponse(String urlString, Map<String, ?> headers, String body, String method) {
        // Holds "responseCode" (an Integer) and "response" (a String). On any caught exception it
        // comes back empty, so callers must check for the keys rather than assume them.
        Map<String, Object> responseHeaders = new HashMap<>();
        HttpURLConnection conn = null;
        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(urlString);
            logger.log(Level.INFO, "URL::::::::" + url + ":::::headers:::::::" + headers);
            conn = (HttpURLConnection) url.openConnection();
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    // Each header value is converted with String.valueOf, so a null value is sent
                    // as the text "null".
                    conn.setRequestProperty(key, String.valueOf(headers.get(key)));
                }
            }
            // An unknown method name raises ProtocolException, which is logged and yields the
            // empty map.
            conn.setRequestMethod(method);
            // Only the connect phase is bounded, at 20 seconds; reading uses the connection's
            // default read timeout.
            conn.setConnectTimeout(20 * 1000);

            if (body != null) {
                logger.log(Level.INFO, body);
                // setDoOutput must precede getOutputStream. Writing the body sends the request,
                // and getResponseCode then waits for the reply.
                conn.setDoOutput(true);
                conn.getOutputStream().write(body.getBytes("UTF-8"));
            }

            BufferedReader reader;
            int responseCode = conn.getResponseCode();
            if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_CREATED)) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                // Some failures have no error stream, in which case an empty reader is read and
                // the response body is blank.
                reader = new BufferedReader(conn.getErrorStream() == null ? new StringReader("") : new InputStreamReader(conn.getErrorStream()));
            }
            String response_body;

            // readLine drops line breaks, so a multi-line body comes back as one joined string,
            // decoded with the platform default charset.
            while ((response_body = reader.readLine()) != null) {
                response.append(response_body);
            }
            responseHeaders.put("responseCode", responseCode);
            responseHeaders.put("response", response.toString());

            logger.log(Level.INFO, "response::::" + responseHeaders);

        } catch (MalformedURLException e) {
            logger.log(Level.SEVERE, "###Exception while getting HTTP response ### URL: " + urlString + " ### Method: " + method + " ### Exception: ", e);
        } catch (ProtocolException e) {
            logger.log(Level.SEVERE, "ProtocolException : ", e);
        } catch (UnsupportedEncodingException e) {
            logger.log(Level.SEVERE, "UnsupportedEncodingException  :", e);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "IOException  :", ex);
        } finally {
            if (conn != null) {
                // Disconnect runs on success and failure alike and releases the connection.
                conn.disconnect();
            }
        }
        return responseHeaders;
    }

}
