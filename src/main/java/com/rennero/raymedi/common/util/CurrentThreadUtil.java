package com.rennero.raymedi.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The HTTP request that the current thread serves, as the filters set it.
 */
public class CurrentThreadUtil {

    private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

    public static void setHttpServletRequest(HttpServletRequest request) {
        currentRequest.set(request);
    }
}
