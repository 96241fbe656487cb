/*
 * Mail server settings endpoints under /mailserver that read, save and test the configuration.
 * Each throws UnauthorizedException when the session has no LOGIN_ID, unlike
 * ChangePasswordResource, which returns an error status.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.common.webservice.exception.UnauthorizedException;
import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.webreporter.webservice.dao.MailServerConfigDao;
import com.rennero.raymedi.webreporter.webservice.model.MailServerConfig;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/mailserver")
public class MailServerConfigResource {
	@GET
	@Path("getconfig")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public MailServerConfig getConfiguration(@Context HttpServletRequest request) {
		String uname;
		// getSession() creates a session if none exists, so only the LOGIN_ID attribute decides
		// access.
		uname = (String) request.getSession().getAttribute("LOGIN_ID");
		if (uname == null) {
			throw new UnauthorizedException();
		}
		// The whole request is handed to the DAO along with the call.
		return MailServerConfigDao.getMailServerConfig(request);
	}
	
	@POST
	@Path("saveconfig")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public WebServiceStatus setConfiguration(MailServerConfig mailServerConfig, 
			@Context HttpServletRequest request) {
		String uname;
		uname = (String) request.getSession().getAttribute("LOGIN_ID");
		if (uname == null) {
			throw new UnauthorizedException();
		}
		// Both the posted settings and the request reach the DAO, whose status is returned
		// unchanged.
		return MailServerConfigDao.setMailServerConfig(mailServerConfig, request);
	}

	@POST
	@Path("testmail")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public WebServiceStatus sendTestMail(MailServerConfig mailServerConfig, 
			 @Context HttpServletRequest request) {
		String uname;
		uname = (String) request.getSession().getAttribute("LOGIN_ID");
		if (uname == null) {
			throw new UnauthorizedException();
		}
		// Only the posted settings reach the DAO here, not the request.
		return MailServerConfigDao.sendTestMail(mailServerConfig);
	}
	
}
