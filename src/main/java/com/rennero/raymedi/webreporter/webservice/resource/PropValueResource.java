/*
 * Returns the value of the project property named in the request's propName header, wrapped in a
 * PropValueModel for JSON output.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.webservice.model.PropValueModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

/**
 * db property details
 */
@Path("/propValue")
public class PropValueResource 
{
	private static final Logger logger = Logger.getLogger("PropValueResource.class");
	
	@GET
	@Produces("application/json")
	public PropValueModel getPropValue(@Context HttpServletRequest request)
	{
		PropValueModel propValueModel = new PropValueModel();
		try 
		{
			String propName = request.getHeader("propName");
			propValueModel.setPropValue(DatabaseUtil.getProjectProperty(propName));
		} 
		catch (Exception e)
		{
			// On failure the exception is logged at INFO and the model is returned without any
			// value set, so the caller still gets a body.
			logger.log(Level.INFO, "Exception while getting property value", e);
		}
		return propValueModel;
	}
}
