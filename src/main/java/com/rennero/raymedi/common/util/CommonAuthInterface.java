package com.rennero.raymedi.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells whether the logged in user may open the page of a request. The product
 * registers its implementation with WebUtil.setAuthInterface.
 */
public interface CommonAuthInterface {

    boolean isAuthorizedRequest(HttpServletRequest request);
}
