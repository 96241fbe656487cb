/*
 * Adapts AuthUtil to the common authorization interface: a request is authorized when its own
 * action path passes AuthUtil.isSubMenuAllowed.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.CommonAuthInterface;

import javax.servlet.http.HttpServletRequest;

public class CommonAuthImpl implements CommonAuthInterface{
    
    
    @Override
    public boolean isAuthorizedRequest(HttpServletRequest request) {
              
        return AuthUtil.isSubMenuAllowed(request);
    }
    
    
}
