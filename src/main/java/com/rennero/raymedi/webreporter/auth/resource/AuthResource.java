/*
 * Exposes two JSON endpoints over AuthDao. POST llt exchanges an encrypted credential payload for
 * a token. DELETE llt/{product_code}/{user_id} removes the active token for that pair and returns
 * AuthDao's WebServiceStatus unchanged.
 */
package com.rennero.raymedi.webreporter.auth.resource;

import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.webreporter.auth.dao.AuthDao;
import com.rennero.raymedi.webreporter.auth.model.AuthResponse;
import com.rennero.raymedi.webreporter.auth.model.LLTRequest;

import java.sql.SQLException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/")
public class AuthResource {

    private static final Logger logger = Logger.getLogger("AuthResource.class");;

    @POST
    @Path("llt")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public AuthResponse getAuthToken(@Context HttpServletRequest request, @Context HttpServletResponse response,LLTRequest lltRequest) throws Exception {
        AuthResponse authResponse = AuthDao.getAuthToken(lltRequest);
        // The 401 and 409 statuses set by AuthDao are sent as HTTP errors with a message. Any
        // other status, including a response with no token, is returned as the JSON body.
        if (authResponse.getStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "The user id is not in the admin role");
            }
        if (authResponse.getStatus() == HttpServletResponse.SC_CONFLICT) {
            response.sendError(HttpServletResponse.SC_CONFLICT, "License Expired");
        }
        return authResponse;
    }


    @DELETE
    @Path("llt/{product_code}/{user_id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public WebServiceStatus deleteAuthToken(@PathParam("product_code") String productCode,
                                            @PathParam("user_id") String userId) throws SQLException {
        return AuthDao.deleteAuthToken(productCode, userId);
    }
}
