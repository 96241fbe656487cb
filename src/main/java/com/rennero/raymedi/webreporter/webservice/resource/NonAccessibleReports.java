/*
 * Answers a GET with a JSON object listing the ids of reports in sr_report_base that have no menu
 * mapping for the session's user or role. The project property RESTRICT_WR_SR_URL gates the
 * lookup, and the session attributes USER_TYPE, USER_ID and ROLE_ID pick the mapping table and the
 * id to match. Any exception is logged, and the caller then gets the same empty list that a
 * disabled lookup yields.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("/nonAccessibleReports")
public class NonAccessibleReports {

	private static final Logger logger = Logger.getLogger("NonAccessibleReports.class");
	
	@GET
	@Produces("application/json")
	public String nonAccessibleReports(@Context HttpServletRequest request)  throws Exception
	{
		Connection conn = null;
		ResultSet rs = null;
		
		try
		{
			boolean addComma = false;
			String nonAccessibleReports = "{\"nonAccessibleReports\": [";
			conn = ConnectionUtil.getConnection();
			rs   = DatabaseUtil.getResultSet(conn, "select prop_value from project_properties where prop_name='RESTRICT_WR_SR_URL'");
			// The lookup runs when the property row is missing or its value is anything other than
			// "0"; only "0" leaves the list empty.
			if(!rs.next() || !"0".equalsIgnoreCase(rs.getString(1)))
			{
				String role = (String)request.getSession().getAttribute("USER_TYPE");
				String userId = (String)request.getSession().getAttribute("USER_ID");
			
				String menuMappingsTableName = "wr_user_menus";
				// A ROLE user is matched through the role table by ROLE_ID instead of through the
				// user table by USER_ID.
				if("ROLE".equalsIgnoreCase(role))
				{
					menuMappingsTableName = "wr_role_menus";
					userId = (String)request.getSession().getAttribute("ROLE_ID");
				}
				String sql = "select report_id from sr_report_base where report_id not in (select reportid from "+menuMappingsTableName+" where userid="+userId+")";
				DatabaseUtil.closeStatement(rs);
				rs = DatabaseUtil.getResultSet(conn, sql);
				while(rs.next())
				{
					// A comma goes before every id except the first, and ids are written unquoted,
					// so ids 4 and 9 give {"nonAccessibleReports": [4,9]}.
					if(addComma)
						nonAccessibleReports += ",";
					addComma = true;
					nonAccessibleReports += rs.getString(1);
				}
			}
			nonAccessibleReports += "]}";
			return nonAccessibleReports; 
			
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in non accessible reports getter: "+ex);
		}
		finally
		{
			// The finally block also runs before the return inside the try, so the connection and
			// result set are closed on both paths.
			try 
			{
				if (conn != null)
					conn.close();
			} 
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Exception while closing connection: "+e);
			}
			try 
			{
				if (rs != null)
					rs.close();
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Exception while closing result set: "+e);
			}
		}
		// This is reached only when the try block threw, because it returns otherwise.
		return "{\"nonAccessibleReports\": []}";
	}
	
	
	
}
