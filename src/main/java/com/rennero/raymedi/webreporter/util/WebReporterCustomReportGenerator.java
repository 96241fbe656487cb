/*
 * Keeps custom report menus in the RSM menu tables and builds the query that lists the reports a
 * user may open. initialize registers the instance with CommonReportUtil and sets the static table
 * prefix, so it must run before the other methods for the DE prefix to reach their SQL.
 * addMenuConfig writes a menu master row plus a role mapping or an employee mapping, and
 * deleteMenuConfig removes the role mapping or switches the employee mapping off.
 * getReportListQuery joins the same tables back to MED_REPORT_BASE. In all three, the session
 * USER_TYPE chooses between the role branch and the employee branch.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.CommonReportUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.CustomReportInterface;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Custom report interface that keeps the custom report menus in the RSM menu tables.
 */
public class WebReporterCustomReportGenerator implements CustomReportInterface {
	private static final Logger logger = Logger.getLogger("WebReporterCustomReportGenerator.class");
	/**
	 * Single quote used to wrap text values, since the SQL is assembled by concatenation.
	 */
	private static String quote="'";
	/**
	 * Shared by every instance and prepended to every RSM table name; it stays empty unless
	 * initialize finds the DE base product.
	 */
	private static String tablePrefix="";
	
	public void initialize() {
		CommonReportUtil.setCustomReportInterfaceObject(this);
    	// The product is matched case-insensitively, and once the prefix is set nothing in this
    	// class clears it.
    	if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
    		tablePrefix = "raymedi..";
    	}
	}
	
	/**
	 * Add the custom menu config.
	 * 
	 * @param request - http servet request. Required to get the user details and the session details.
	 * @param paramList - parameters should contain.
	 *                            {"reportId", "reportName", "actionName"}.
	 */
	public void addMenuConfig(HttpServletRequest request, Hashtable paramList) throws Exception {
		// A null map only logs and returns, but a map without reportId fails at the Integer
		// unboxing below with a NullPointerException.
		if (paramList == null) {
			logger.log(Level.SEVERE, "Required ParamList is Null");
			return;
		}
		
		int reportId = ((Integer) paramList.get("reportId")).intValue();
		String reportName = (String) paramList.get("reportName");
		String actionName = (String) paramList.get("actionName");
		
		// These session attributes decide who the new menu is granted to: ROLE_ID for role
		// profiles, USER_ID for everyone else.
		String loggedInUserId = (String) request.getSession().getAttribute("USER_ID");
		String profile = (String) request.getSession().getAttribute("USER_TYPE");
		String selectedRole = (String) request.getSession().getAttribute("ROLE_ID");
		
		// Only ids from 90000000 to 99999999 are stored. For example, 90000123 passes, while 1234
		// is logged and skipped with nothing written.
		if (!(reportId >= 90000000 && reportId <= 99999999)) {
			logger.log(Level.SEVERE, "Report Id : " + reportId + " is not in the Standared Serious 90000000 - 99999999");
			return;
		}
		
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("insert into " + tablePrefix + "RSM_MENU_MASTER(");
			sql.append("RSM_MENU_ID, RSM_MENU_INTERNALID, RSM_MENU_NAME, RSM_MENU_CAPTION, ");
			sql.append("RSM_FORM_NAME, RSM_PARENT_ID, RSM_SCREEN_ENABLED, RSM_SEQUENCE, RSM_MENU_SEP, ");
			sql.append("RSM_MENU_CODE_NAME, RSM_CATEGORY, RSM_MENU_TYPE");
			
			sql.append(") values (");
			// For reportId 90000123, name Sales and action doSales, the values read 90000123,
			// '90000123', 'Sales', 'Sales', 'doSales', 0, 1, 14, 0, '90000123', 'R', 'D'. The code
			// name is the id as text, which is what getReportListQuery matches against the cast
			// MRB_ID.
			sql.append(reportId + ", " + quote + reportId + quote + ", " + quote + escapeQuotes(reportName) + quote + ", " +
					   quote + escapeQuotes(reportName) + quote + ", ");
			sql.append(quote + escapeQuotes(actionName) + quote + ", 0" + ", 1, 14, 0, ");
			sql.append(quote + reportId + quote + ", 'R', 'D'");
			
			sql.append(")");
			
			DatabaseUtil.executeQuery(con, sql.toString());
			
			sql = new StringBuilder();
			
			// equalsIgnoreCase is false for a null profile, so a session without USER_TYPE gets an
			// employee mapping.
			if ("ROLE".equalsIgnoreCase(profile)) {
				sql.append("INSERT INTO " + tablePrefix + "RSM_MENU_ROLE (");
				sql.append("RMR_ROLE_ID,RMR_MENU_ID,RMR_COMP_ID");
				sql.append(") values (");
				sql.append(quote + selectedRole + quote + ", " + reportId + ", 1");
				sql.append(")");
			} else {
				// Employee grants are written as enabled rows, with state 1, profile 'U' and
				// company 1.
				sql.append("INSERT INTO " + tablePrefix + "RSM_EXCEPTIONAL_MENUS (");
				sql.append("REM_EMP_ID, REM_MENU_ID, REM_MENU_STATE, REM_PROFILE, REM_COMP_ID");
				sql.append(") values (");
				sql.append(quote + loggedInUserId + quote + ", "
							+ reportId + ", 1, 'U', 1");
				sql.append(")");
			}
			
			DatabaseUtil.executeQuery(con, sql.toString());
	
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem in Add Menu Config", e);
			throw e;
		} finally {
			if (con != null) {
				con.close();
			}
		}
		
	}

	/**
	 * Delete the custom menu config.
	 * 
	 * @param request - http servet request. Required to get the user details and the session details.
	 * @param paramList - parameters should contain.
	 *                            {"menuIds"} : an array of Menu Ids to delete
	 */	
	public void deleteMenuConfig(HttpServletRequest request, Hashtable paramList) throws Exception {
		Connection con = null;
		PreparedStatement ps = null;

		if (paramList == null) {
			logger.log(Level.SEVERE, "Required ParamList is Null");
			return;
		}
		
		// The cast requires menuIds to be a String array. An empty array still opens and closes a
		// connection but runs no statement.
		String[] menuIdArray = (String[]) paramList.get("menuIds");
		String loggedInUserId = (String) request.getSession().getAttribute("USER_ID");
		String profile = (String) request.getSession().getAttribute("USER_TYPE");
		String selectedRole = (String) request.getSession().getAttribute("ROLE_ID");
		
		if (menuIdArray == null) {
			logger.log(Level.SEVERE, "Required menuIdArray is Null");
			return;
		}
		
		
		try {
			con = ConnectionUtil.getConnection();

			// Role profiles lose the mapping row outright, while employees keep their row with
			// REM_MENU_STATE set to 0. The RSM_MENU_MASTER row stays in place either way.
			if ("ROLE".equalsIgnoreCase(profile)) {
				ps = con.prepareStatement("DELETE FROM " + tablePrefix + "RSM_MENU_ROLE WHERE RMR_ROLE_ID = ? AND RMR_MENU_ID = ? ");
			} else {
				ps = con.prepareStatement("UPDATE " + tablePrefix + "RSM_EXCEPTIONAL_MENUS SET REM_MENU_STATE = 0 WHERE REM_EMP_ID = ? AND REM_MENU_ID = ? ");
			}
			
			// One prepared statement is rebound and executed for each id, with the same owner in
			// the first parameter every time.
			for (int i=0; i < menuIdArray.length; i++) {
				if ("ROLE".equalsIgnoreCase(profile)) {
					ps.setString(1, selectedRole);
				} else {
					ps.setString(1, loggedInUserId);
				}
				ps.setString(2, menuIdArray[i]);
				ps.executeUpdate();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem in Delete Menu Config", e);
			throw e;
		} finally {
			if (ps != null) ps.close();
			if (con != null) con.close();
		}
	}

	/**
	 * Builds the query listing the reports available to the ROLE or user. this is used in UI to generate the report list.
	 * 
	 * @param request - http servet request. Required to get the user details and the session details.
	 * @param paramList - not used.
	 */		
	public String getReportListQuery(HttpServletRequest request, Hashtable paramList) throws Exception {
		StringBuilder sql = new StringBuilder(250);
		sql.setLength(0);

	    try {

			String loggedInUserId = (String) request.getSession().getAttribute("USER_ID");
			String profile = (String) request.getSession().getAttribute("USER_TYPE");
			String selectedRole = (String) request.getSession().getAttribute("ROLE_ID");
		
			// Without USER_ID no query is built and null is returned, even for role profiles.
			if (loggedInUserId == null) {
				logger.log(Level.SEVERE, "Required Employee Id is Null");
				return null;
			}
			
			// baseReportId is read from the request attributes, not the session, and narrows the
			// list to the menu whose code name equals it.
			String baseReportId = (String)request.getAttribute("baseReportId");
			String baseReportCondition = "";
			
			if (CommonReportUtil.getNullCheckedValue(baseReportId) != null) {
				baseReportCondition = "  AND rmm.RSM_MENU_CODE_NAME = '" + escapeQuotes(baseReportId) + "'";
			}
			
			if (CommonReportUtil.getNullCheckedValue(baseReportId) != null) {
				baseReportCondition = "  AND rmm.RSM_MENU_CODE_NAME = '" + escapeQuotes(baseReportId) + "'";
			}

			String baseWhere = "";
	    	// DE hides menus whose name is '-', while other products keep only report ids below
	    	// 10000.
	    	if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
	    		baseWhere = " and rsm_menu_name <> '-' ";
	    	} else {
	    		baseWhere = " and mrb_id < 10000 ";
	    	}

	    	
			//role profiles see the reports mapped to their role, others the reports mapped to the employee
			if ("ROLE".equalsIgnoreCase(profile)) {
				sql.append("SELECT distinct MRB.MRB_NAME , MRB.MRB_ID from MED_REPORT_BASE mrb ");
				sql.append("inner join " + tablePrefix + "RSM_MENU_MASTER rmm on cast(mrb.MRB_ID as varchar) = rmm.RSM_MENU_CODE_NAME ");
				sql.append("inner join " + tablePrefix + "RSM_MENU_ROLE rmr on rmr.RMR_MENU_ID = rmm.RSM_MENU_ID ");
				// With role 5, no baseReportId and a non-DE product, the clause reads where 1=1
				// AND RSM_SCREEN_ENABLED = 1 and rmr.RMR_ROLE_ID = 5 and mrb_id < 10000 ORDER BY
				// MRB_NAME, with the id appended without quotes.
				sql.append("where 1=1 " + baseReportCondition + " AND RSM_SCREEN_ENABLED = 1 and rmr.RMR_ROLE_ID = " + selectedRole + baseWhere + " ");
				sql.append("ORDER BY MRB_NAME");
			} else {
				sql.append("SELECT distinct MRB.MRB_NAME , MRB.MRB_ID from MED_REPORT_BASE mrb ");
				sql.append("inner join " + tablePrefix + "RSM_MENU_MASTER rmm on cast(mrb.MRB_ID as varchar) = rmm.RSM_MENU_CODE_NAME ");	    	
				sql.append("inner join " + tablePrefix + "RSM_EXCEPTIONAL_MENUS rem on rem.REM_MENU_ID = rmm.RSM_MENU_ID ");
				sql.append("where 1=1 " + baseReportCondition + " AND RSM_SCREEN_ENABLED = 1 and rem.REM_EMP_ID = " + loggedInUserId + baseWhere + " ");
				sql.append("ORDER BY MRB_NAME");
			}

		} catch(Exception e) {
			logger.log(Level.SEVERE, "Problem in  Get Report List Query!!");
			throw e;
		}
		return sql.toString();
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeQuotes(String value) {
		// For example, O'Brien becomes O''Brien. A null passes through, and the callers'
		// concatenation then writes the text null between quotes.
		return value == null ? null : value.replace("'", "''");
	}
}
