/*
 * Serves JSON endpoints under /customer, each passing straight to a static MFRListDao call: the
 * manufacturer list, contact details, and reading or writing display settings. Only the settings
 * write checks the caller's session first.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.common.webservice.exception.UnauthorizedException;
import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.webreporter.webservice.dao.MFRListDao;
import com.rennero.raymedi.webreporter.webservice.model.ContactUsModel;
import com.rennero.raymedi.webreporter.webservice.model.MFRListModel;
import com.rennero.raymedi.webreporter.webservice.model.MfrSettingsModel;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/customer")
public class MFRListResource {
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger("MFRListResource.class");
	
	@GET
	@Path("mfrlist")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<MFRListModel> getMfrList() {
		// The DAO's list is serialized as the JSON body without filtering or paging here.
		return MFRListDao.getMfrList();
	}
	
	@GET
	@Path("contactus")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ContactUsModel getContactUs() {
		return MFRListDao.getContactDetails();
	}
	
	@GET
	@Path("displaysettings")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public MfrSettingsModel getDisplaySettings() {
		return MFRListDao.getDisplaySettings();
	}
		
	/**
	 * Shares its path with the GET above; the HTTP method picks the handler, and this one also
	 * accepts an XML body.
	 */
	@POST
	@Path("displaysettings")
	@Consumes({MediaType.APPLICATION_JSON,MediaType.APPLICATION_XML})
	@Produces(MediaType.APPLICATION_JSON)
	public WebServiceStatus updateDisplaySettings(MfrSettingsModel mfrSettingsModel, @Context HttpServletRequest request) {
		// getSession() with no argument creates a session when none exists, so a caller without
		// one gets a fresh session lacking LOGIN_ID and is rejected.
		if (request.getSession().getAttribute("LOGIN_ID") == null) {
			throw new UnauthorizedException();
		}
		return	MFRListDao.updateDisplaySettings(mfrSettingsModel);
	}
}
