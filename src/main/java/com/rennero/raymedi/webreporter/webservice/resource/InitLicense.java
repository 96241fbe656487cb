/*
 * Re-runs license setup on GET /initlicense, calling initLicense and then updateAddonConfig. It
 * then reads the isLicenseInitialized flag, answering 500 with licenseErrormessage when false and
 * 200 otherwise.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.raymedi.webreporter.util.AddOnLicenseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/initlicense")
public class InitLicense {
	private static final Logger logger = Logger.getLogger("InitLicense.class");

	@GET
	public Response initLicense() {
		try {
			AddOnLicenseUtil.initLicense();
			AddOnLicenseUtil.updateAddonConfig();
			if (!AddOnLicenseUtil.isLicenseInitialized) {
				return Response.serverError().entity(AddOnLicenseUtil.licenseErrormessage).build();
			} else {
				return Response.ok().entity("License initialized successfully").build();
			}
		}catch (Exception e) {
			// Logged at INFO, and the exception message, which may be null, becomes the 500 body.
			logger.log(Level.INFO, "Exception while resetting license information", e);
			return Response.serverError().entity(e.getMessage()).build();
		}
	}
}
