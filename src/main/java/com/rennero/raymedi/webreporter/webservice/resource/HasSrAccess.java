/*
 * Answers whether the logged-in user or role may open a given report, as a small JSON string.
 * Answers are cached per session in a map from report id to true or false. A cache miss with a
 * numeric id queries the user or role menu table and stores the result, and any exception answers
 * false.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/hasSrAccess")
public class HasSrAccess {
	private static final Logger logger = Logger.getLogger("HasSrAccess.class");

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String hasSrAccess(@Context HttpServletRequest request) throws Exception {
		// Every path appends true} or false} to this prefix, producing {"hasAccess": true} or
		// {"hasAccess": false}.
		String hasSrAccess = "{\"hasAccess\": ";
		Connection connection = null;
		ResultSet rs = null;
		try {
			String reportid = request.getParameter("reportId");
			
			// A new empty map is used when the session has none, and it is written back to the
			// session only after a database lookup.
			HashMap<String, String> srAccessMap = (HashMap) request.getSession().getAttribute("hasSrAccess");
			
			if (srAccessMap == null) {
				srAccessMap = new HashMap<String, String>();
			}
			
			// A cached answer skips the query entirely, for example report 12 found once stays
			// true for the rest of the session.
			if ("true".equalsIgnoreCase(srAccessMap.get(reportid))) {
				hasSrAccess = hasSrAccess + "true}";
			}
			else if ("false".equalsIgnoreCase(srAccessMap.get(reportid))) {
				hasSrAccess = hasSrAccess + "false}";
			} else if (reportid == null || !reportid.matches("-?\\d+")) {
				// the report id goes into the query text, so only numeric ids are looked up
				hasSrAccess = hasSrAccess + "false}";
			} else {
				
				connection = ConnectionUtil.getConnection();
				String userId = (String)request.getSession().getAttribute("USER_ID");
				String tableName = "wr_user_menus";
				// Role users are checked against role menus by ROLE_ID, while any other or absent
				// USER_TYPE uses user menus by USER_ID.
				if ("ROLE".equalsIgnoreCase((String) request.getSession().getAttribute("USER_TYPE"))) {
					tableName = "wr_role_menus";
					userId = (String)request.getSession().getAttribute("ROLE_ID");
				}
				rs = DatabaseUtil.getResultSet(connection,
						"select reportid from " + tableName + " where userid=" + userId + " and reportid="
						+ reportid);
				// Only whether a row exists matters, and its columns are never read.
				if (rs.next()) {
					srAccessMap.put(reportid + "", "true");
					hasSrAccess = hasSrAccess + "true}";
				} else {
					srAccessMap.put(reportid + "", "false");
					hasSrAccess = hasSrAccess + "false}";
				}
				// Storing the map back is needed when it was newly created above, since otherwise
				// the cache entry would be lost.
				request.getSession().setAttribute("hasSrAccess", srAccessMap);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in non accessible reports getter: " + e);
			// Any failure in the connection, query or session access answers false instead of
			// failing the request.
			hasSrAccess = "{\"hasAccess\": false}";
		} finally {
			// Each close is guarded separately, so a failure closing one still lets the other be
			// attempted.
			if (connection != null) {
				try { connection.close(); } catch (Exception e) { logger.log(Level.SEVERE, "Exception while closing connection: " + e); }
			}
			if (rs != null) {
				try { rs.close(); } catch (Exception e) { logger.log(Level.SEVERE, "Exception while closing result set: " + e); }
			}
		}
		return hasSrAccess;
	}
}
