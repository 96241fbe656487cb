/*
 * Session endpoints under /appSession, each gated on a LOGIN_ID attribute in the caller's servlet
 * session. Listing returns AppSessionDao's session list, and deleting asks AppSessionDao to remove
 * the session with the given id. The two handle a missing login differently: listing throws
 * UnauthorizedException, while deleting returns an error status.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.common.webservice.exception.UnauthorizedException;
import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.webreporter.webservice.dao.AppSessionDao;
import com.rennero.raymedi.webreporter.webservice.model.AppSessionModel;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/appSession")
public class AppSessionResource {
	private Logger logger = Logger.getLogger("AppSessionResource.class");

	@GET
	@Path("getAppSessionDetails")
	@Produces(MediaType.APPLICATION_JSON)
	public List<AppSessionModel> getSessionDetails(
			@Context HttpServletRequest request) {
		// getSession() creates a session if none exists, so the gate is the LOGIN_ID attribute,
		// not whether a session was already present.
		String uname = (String) request.getSession().getAttribute("LOGIN_ID");
		logger.log(Level.INFO, "In get session Details function");
		if (uname == null) {
			throw new UnauthorizedException();
		}
		// The DAO's list is returned as is; any fields it sets on AppSessionModel are bound,
		// except the transient HttpSession.
		return AppSessionDao.getAppSessionDetails();
	}

	@DELETE
	@Path("updateAppSessionDetails/{sessionId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public WebServiceStatus updateAppSessionDetails(
			@Context HttpServletRequest request,
			@PathParam("sessionId") String sessionId) {
		String uname = (String) request.getSession().getAttribute("LOGIN_ID");
		logger.log(Level.INFO, "Trying to Kill session:::::::::::::::::::::  "
				+ " " + sessionId + " ---- " + uname);
		if (uname == null) {
			logger.log(Level.INFO, " IN user name ===== null");
			// Returns a normal status with an error message rather than an HTTP error, so the
			// client must inspect the body.
			return WebServiceStatus.error("Logged out");
		}
		// The path id is passed unchecked; the DAO's own status is the reply.
		return (AppSessionDao.isSessionRemovedSuccessfully(sessionId));
	}
}
