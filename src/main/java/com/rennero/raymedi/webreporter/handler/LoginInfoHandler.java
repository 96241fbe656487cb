/*
 * Writes a per-request login payload to the response by joining the user data and version strings
 * from LoginDefaults, then flushes and closes the response writer.
 */
package com.rennero.raymedi.webreporter.handler;

import com.rennero.raymedi.webreporter.util.LoginDefaults;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginInfoHandler extends HttpServlet {

	private static final Logger logger = Logger.getLogger("LoginInfoHandler.class");
	
	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public LoginInfoHandler(final HttpServletRequest request,
			final HttpServletResponse response) {		
		this.request=request;
		this.response=response;
	}
	
	public void processLoginInfo() throws IOException  {
		PrintWriter printer=response.getWriter();
	try {
		String userData=LoginDefaults.getUserData(request);
		// The user data loses its last character and the versions lose their first, with a comma
		// between, e.g. "{a}" and "{b}" give "{a,b}"; a null part is skipped.
		if(userData!=null)
			response.getWriter().write(
					userData.substring(0, userData.length() - 1));
		String versions= LoginDefaults.getVersions(request);
		if(versions!=null)
			response.getWriter().write(
					"," + versions.substring(1));
	} catch (IOException exception) {
		// On a write failure the client gets status 500 and a plain message.
		response.setStatus(500);
		response.getWriter().write("Internal problem failed to process request");
		logger.log(Level.SEVERE, "IOException", exception);
	} finally {
		if (printer != null) {
			printer.flush();
			printer.close();
		}
	}
	}

}
