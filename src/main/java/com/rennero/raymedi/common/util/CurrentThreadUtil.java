package com.rennero.raymedi.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The HTTP request that the current thread serves, set by the filters so that code
 * without the request at hand can reach it.
 */
public class CurrentThreadUtil {

    private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

    public static void setHttpServletRequest(HttpServletRequest request) {
        currentRequest.set(request);
    }

    public static HttpServletRequest getHttpServletRequest() {
        return currentRequest.get();
    }
}
