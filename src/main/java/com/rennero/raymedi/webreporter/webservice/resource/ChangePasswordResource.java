/*
 * Password and OTP endpoints under /changepassword, each requiring LOGIN_ID in the servlet session
 * and answering with an error WebServiceStatus, not an exception, when it is missing. The
 * logged-in name comes from the session, never from the request body, and the OTP calls also pass
 * the session's dsname attribute to ChangePasswordDao.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.webreporter.webservice.dao.ChangePasswordDao;
import com.rennero.raymedi.webreporter.webservice.model.ChangePasswordModel;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/changepassword")
public class ChangePasswordResource {
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public WebServiceStatus changePassword(ChangePasswordModel changePasswordModel, 
			@Context HttpServletRequest request) {
		String uname;
		uname = (String) request.getSession().getAttribute("LOGIN_ID");
		if (uname == null) {
			return WebServiceStatus.error("You must be logged in to change the password");
		}
		// Overwrites whatever user name the body carried, so the DAO only ever sees the logged-in
		// user and a password change is limited to that account.
		changePasswordModel.setuserName(uname);
		// The posted model must carry old and new passwords, because the model's trimming getters
		// throw on null fields.
		return ChangePasswordDao.changePassword(changePasswordModel);
	}

        @GET
	@Path("getotpstatus")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public WebServiceStatus getOTPStatus(@Context HttpServletRequest request) {
		String uname;
		uname = (String) request.getSession().getAttribute("LOGIN_ID");
		if (uname == null) {
			return WebServiceStatus.error("You must be logged in to get the otp status");
		}
                // A missing dsname attribute reaches the DAO as null.
                return ChangePasswordDao.getOTPStatus(uname, (String)request.getSession().getAttribute("dsname"));
	}

        @POST
	@Path("setotpstatus")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	public WebServiceStatus setOTPStatus(String status, @Context HttpServletRequest request) {
		String uname;
		uname = (String) request.getSession().getAttribute("LOGIN_ID");
		if (uname == null) {
			return WebServiceStatus.error("You must be logged in to change otp status");
		}
                return ChangePasswordDao.setOTPStatus(status, uname,(String)request.getSession().getAttribute("dsname"));
	}
}
