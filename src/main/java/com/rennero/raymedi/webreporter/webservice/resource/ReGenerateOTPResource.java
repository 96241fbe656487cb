/*
 * Passes the skewCode header of a GET to ReGenerateOTPDao and returns that method's string as the
 * JSON body.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.raymedi.webreporter.webservice.dao.ReGenerateOTPDao;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * regenerate OTP
 */
@Path("/reGenOTP")
public class ReGenerateOTPResource 
{
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String regenerateOTP(@Context HttpServletRequest req, @Context HttpServletResponse res)
	{

		// Status 200 is set before the DAO call, whatever string the DAO then returns.
		res.setStatus(HttpServletResponse.SC_OK);
		
		return ReGenerateOTPDao.processReGeneration(req.getHeader("skewCode"));
	}

}
