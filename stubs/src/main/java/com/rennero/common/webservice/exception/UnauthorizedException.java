/* STAND-IN: for the vendor's web-service exception (com.rennero.common.webservice.exception).
 * Thrown by a resource when no user is logged in; Jersey answers it with 401 Unauthorized. */
package com.rennero.common.webservice.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class UnauthorizedException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException() {
        super(Response.Status.UNAUTHORIZED);
    }
}
