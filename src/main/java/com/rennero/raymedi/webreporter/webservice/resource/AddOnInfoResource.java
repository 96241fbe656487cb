/*
 * Answers GET /addOnInfo by splitting the skewCode header on commas and returning AddOnInfoDao's
 * JSON string unchanged.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.raymedi.webreporter.webservice.dao.AddOnInfoDao;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Provides addOn info for the skew codes given in the request header.
 */
@Path("/addOnInfo")
public class AddOnInfoResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getAddOnInfo(@Context HttpServletRequest request) {

	   // A missing header makes getHeader return null, and the split then throws. A value like A,B
	   // yields two codes, and any spaces after the commas are kept.
	   String[] skewCode= request.getHeader("skewCode").split(",");
	   return AddOnInfoDao.processAddOnInfo(skewCode);
    }

}
