/*
 * Static helpers for a web reporting front end. They look up a logged-in user's ids, codes and
 * rights, build the short report lists a page shows, record login and logout rows, and summarize
 * report comments for today, this week and this month. Most methods open their own connection, run
 * one or a few queries and close it in finally. The lookup methods log failures and return null or
 * a default, while the comment methods log and rethrow. The shared state is
 * InitWebReporterServlet.base_product, which decides whether table names get the "raymedi.."
 * prefix, and a lock that serializes the login insert. getCommentSummary drives putAddedCounts and
 * putAssignedCounts over one connection, passing them SQL fragments it built.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.CommonReportUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.WebUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DisplayContent {

	private static final Logger logger = Logger.getLogger("DisplayContent.class");
	public static int Cnt = 0;
	/**
	 * Monitor held around the login insert in updateUserSessionInfo; being static, it is shared by
	 * every request thread in this JVM.
	 */
	private static Object lock = new Object();

	/**
	 * Maps a login id to REM_EMP_ID from the employee master, reading only the first matching row.
	 * Returns null when nothing matches or any step throws, because exceptions are only logged.
	 */
	public static String getUserId(HttpServletRequest request, String loginId, String LicNo) {

		String userId = null;
		String QueryStr = "";
		Connection conn = null;
		ResultSet rsData = null;
		String wrptobjlistval = "";

		// Same prefix rule used throughout: when base_product equals "DE", ignoring case, table
		// names are qualified with "raymedi.."; otherwise they stay unqualified.
		if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
			wrptobjlistval = "raymedi..";
		}

		QueryStr = "select * from " + wrptobjlistval + "rsm_employee_master where rem_emp_userid=? ";

		try {
			conn = ConnectionUtil.getConnection(LicNo);
			rsData = DatabaseUtil.getResultSet(conn, QueryStr, loginId);

			if (rsData.next()) {
				userId = rsData.getString("REM_EMP_ID");			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while processing my", ex);
		} finally {
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}
		}

		return userId;
	}

	/**
	 * Stores a list of String[]{menu name, "commonReport.do?reportid=<id>"} as a request attribute
	 * named by reportststr, so a page can read it back under that same name. The return value is
	 * always the empty string.
	 */
	public static String Process_Fun(HttpServletRequest request, String reportststr, String userId,
			String usertypestr, String roleId) {
		ResultSet resultset = null;
		Connection conn = null;
		Statement stmt = null;
		String qrystr = null;
		String wrptobjlistval = "";
		String extrquery = "";
		String ordqrystr = "";
		ArrayList rpl = new ArrayList(0);

		try {
			conn = DatabaseUtil.getConnection();
			// Read-uncommitted allows dirty reads, so this list query doesn't wait on rows that
			// other transactions are writing.
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			// A scrollable statement is required, because the result set is rewound with
			// beforeFirst below; a forward-only cursor would throw there.
			stmt = conn
					.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

			// "Daily" adds a name filter and "NewReports" orders newest id first. "RecentReports"
			// and "FavReports" set qrystr directly, so the menu query built below is discarded.
			// Any other value only logs and falls through to the plain menu query.
			if ("Daily".equalsIgnoreCase(reportststr)) {
				extrquery = " and MRB_NAME like '%Daily%' ";
			} else if ("NewReports".equalsIgnoreCase(reportststr)) {
				ordqrystr = " order by MRB_ID desc ";
			} else if ("RecentReports".equalsIgnoreCase(reportststr)) {
				qrystr = "select MUR_REPORT_NAME  name, MUR_REPORT_ID id from MED_USER_RECENTRPTS "
						+ "where MUR_USER_ID  = '" + userId + "'order by MUR_RECENT_ID desc";
			} else if ("FavReports".equalsIgnoreCase(reportststr)) {
				qrystr = "select MUR_REPORT_NAME name, MUR_REPORT_ID id from MED_USER_FAVRPTS where"
						+ " MUF_USER_ID = '" + userId
						+ "'order by MUF_RECENT_ID ";
			} else {
				logger.log(Level.INFO, "Report type is invalid");
			}

			// Example: "Daily" with base_product "XX" gives extrquery " and MRB_NAME like
			// '%Daily%'  and mrb_id < 20000 ". With "DE" it ends in " AND RSM_MENU_NAME <> '-' "
			// instead, and the tables are prefixed.
			if (!"DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
				extrquery += " and mrb_id < 20000 ";
			} else {
				wrptobjlistval = "raymedi..";
				extrquery += " AND RSM_MENU_NAME <> '-' ";
			}

			StringBuilder strbf = new StringBuilder(150);
			// "ROLE" users see menus granted to roleId through RSM_MENU_ROLE. Everyone else sees
			// menus listed for userId in RSM_EXCEPTIONAL_MENUS with REM_MENU_STATE = 1. Both
			// branches keep enabled web reports whose names don't contain "(old)".
			if ("ROLE".equalsIgnoreCase(usertypestr)) {

				strbf.append("select Rsm_Menu_name name, MRB_ID id from " + wrptobjlistval + "MED_REPORT_BASE mrb ");
				strbf.append("inner join " + wrptobjlistval + "RSM_MENU_MASTER rmm on cast(mrb.MRB_ID as varchar) = rmm.RSM_MENU_CODE_NAME ");
				strbf.append("inner join " + wrptobjlistval + "RSM_MENU_ROLE rmr on rmr.RMR_MENU_ID = rmm.RSM_MENU_ID ");
				strbf.append("where RSM_SCREEN_ENABLED = 1 and mrb.MRB_ISWEBRPT=1 and Rsm_Menu_name not like '%(old)%' and rmr.RMR_ROLE_ID = " + roleId + " ");
				// extrquery starts with "and", so it must follow the where clause and come before
				// group by. ordqrystr has to come after group by.
				strbf.append(extrquery);
				strbf.append("group by Rsm_Menu_name, MRB_ID");
				strbf.append(ordqrystr);
			} else {

				strbf.append("select Rsm_Menu_name name, MRB_ID id from MED_REPORT_BASE mrb ");
				strbf.append("inner join " + wrptobjlistval + "RSM_MENU_MASTER rmm on cast(mrb.MRB_ID as varchar) = rmm.RSM_MENU_CODE_NAME ");
				strbf.append("inner join " + wrptobjlistval + "RSM_EXCEPTIONAL_MENUS rem on rem.REM_MENU_ID = rmm.RSM_MENU_ID ");
				strbf.append("where RSM_SCREEN_ENABLED = 1 and REM_MENU_STATE = 1 and mrb.MRB_ISWEBRPT=1 and Rsm_Menu_name not like '%(old)%' and rem.REM_EMP_ID = "+userId+" ");
				strbf.append(extrquery);
				strbf.append("group by Rsm_Menu_name, MRB_ID");
				strbf.append(ordqrystr);
			}

			// Only the menu query is used when no recent or favourite query was chosen above.
			if (null == qrystr) {
				qrystr = strbf.toString();
			}

			// Both kinds of query go through ConnectionUtil.getLimitQuery with a count of 10.
			qrystr = ConnectionUtil.getLimitQuery(qrystr, 10);

			resultset = DatabaseUtil.getResultSet(stmt, qrystr);

			// Probing with next and then rewinding leaves rpl empty for an empty result, and
			// otherwise restarts the loop at the first row.
			if (resultset.next()) {
				resultset.beforeFirst();

				while (resultset.next()) {
					if (resultset.getString("name").trim() != null) {
						String newuldstr = "commonReport.do?reportid=" + resultset.getString("id");
						String str[] = {resultset.getString("name"), newuldstr};
						rpl.add(str);
					}
				}
			}
			// Set even when the list is empty. If an earlier step throws, the attribute is never
			// set.
			request.setAttribute(reportststr, rpl);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while processing my", ex);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}
			if (resultset != null) {
				try {
					resultset.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}

		}
		return "";
	}

	/**
	 * Returns "<Rep_Code>#<Rep_Jobtitle>" for the first customertype row of this user with a
	 * non-zero code, e.g. code 15 and title Manager give "15#Manager". A null title yields
	 * "15#null", and no row or a failure yields null.
	 */
	public static String getRepCode(String emp_code, HttpServletRequest request, String LicNo) {

		ResultSet rpcodeset = null;
		Connection conn = null;
		String repcodeval = null;

		try {
			String st = "select Rep_Code as RCODE,Rep_Jobtitle as REM_JOBTITLE from customertype "
					+ "where rep_code <> 0  and Rep_Userid = ?";

			conn = ConnectionUtil.getConnection(LicNo);
			rpcodeset = DatabaseUtil.getResultSet(conn, st, emp_code);

			if (rpcodeset.next()) {
				repcodeval = rpcodeset.getString("RCODE");
				repcodeval += "#" + rpcodeset.getString("REM_JOBTITLE");
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while processing my", ex);
		} finally {
			if (rpcodeset != null) {
				try {
					rpcodeset.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}
		}
		return repcodeval;
	}

	/**
	 * Reads rc_value from rsm_config with no where clause. DatabaseUtil.getString decides which
	 * value comes back, and getNullCheckedValue processes it before it is returned. Returns null
	 * if the connection or query throws.
	 */
	public static String getUserType(HttpServletRequest request, String LicNo) {

		String wrptobjlistval = "";
		String usertype = null;
		Connection conn = null;

		if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
			wrptobjlistval = "raymedi..";

		}

		try {
			conn = ConnectionUtil.getConnection(LicNo);

			StringBuilder strbf = new StringBuilder(100);

			strbf.append("select rc_value from " + wrptobjlistval + "rsm_config ");
			usertype = DatabaseUtil.getString(conn, strbf.toString());
			usertype = CommonReportUtil.getNullCheckedValue(usertype);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while processing my", ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}
		}
		return usertype;
	}

	/**
	 * Returns "TRUE" only when the user's 'Settings' row has ENABLE_STATE "1". A missing row, any
	 * other value or a thrown query leaves "FALSE".
	 */
	public static String getUserRights(String LicNo, String login_id) {

		String uservalue = "FALSE";
		String wrptobjlistval = "";
		Connection conn = null;

		if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
			wrptobjlistval = "raymedi..";
		}

		try {
			conn = ConnectionUtil.getConnection(LicNo);

			StringBuilder strbf = new StringBuilder(100);

			strbf.append("select ENABLE_STATE from " + wrptobjlistval + "WR_REPORT_USERSETTINGS ");
			strbf.append("inner join " + wrptobjlistval + "RSM_EMPLOYEE_MASTER rem on "
					+ "(WR_REPORT_USERSETTINGS.user_id=rem.rem_emp_id) where rem.REM_EMP_USERID=?"
					+ " and OPERATION_NAME = 'Settings'");

			uservalue = DatabaseUtil.getString(conn, strbf.toString(), login_id);

			if (uservalue != null && "1".equalsIgnoreCase(uservalue)) {
				uservalue = "TRUE";
			} else {
				uservalue = "FALSE";
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while processing my", ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}
		}
		return uservalue;
	}

	/**
	 * userId is matched against rem_emp_userid, the login column also searched by getUserId, not
	 * against REM_EMP_ID. Returns null on failure.
	 */
	public static String getRoleId(String userId, String LicNo) {

		String wrptobjlistval = "";
		String roleId = null;
		Connection conn = null;

		if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
			wrptobjlistval = "raymedi..";
		}

		try {
			conn = ConnectionUtil.getConnection(LicNo);
			StringBuilder strbf = new StringBuilder(100);

			strbf.append("select Rem_Role_Id from " + wrptobjlistval + "rsm_employee_master ");
			strbf.append("where rem_emp_userid=?");

			roleId = DatabaseUtil.getString(conn, strbf.toString(), userId);
			roleId = CommonReportUtil.getNullCheckedValue(roleId);

		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while processing my", ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}
		}
		return roleId;
	}

	/**
	 * Finds the Cust_Code whose Customerlist.login_id equals the given login, joined through the
	 * employee master. Returns null on failure.
	 */
	public static String getCustCode(String login_id, HttpServletRequest request, String LicNo) {
		Connection conn = null;
		String custCode = null;
		String wrptobjlistval = "";

		try {
			conn = ConnectionUtil.getConnection(LicNo);

			StringBuilder strbf = new StringBuilder(250);

			if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
				wrptobjlistval = "raymedi..";
			}

			strbf.append("select Cust_Code from Customerlist Cust ");
			strbf.append("inner join " + wrptobjlistval + " RSM_EMPLOYEE_MASTER rsm on Cust.login_id = rsm.REM_EMP_USERID ");
			strbf.append("where rsm.REM_EMP_USERID = ?");

			custCode = DatabaseUtil.getString(conn, strbf.toString(), login_id);
			custCode = CommonReportUtil.getNullCheckedValue(custCode);

		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while processing my", ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}
		}
		return custCode;
	}

	/**
	 * Inserts one WEBREPORTER_LOGIN_INFO row for this login, stamped with the database's now().
	 * getSession creates a session if none exists, so a session id is always available. Failures
	 * are logged and not rethrown, so a failed insert doesn't stop the caller.
	 */
	public static void updateUserSessionInfo(HttpServletRequest request, String login_id, String LicNo)
			throws Exception {
		Connection conn = null;
		try {
			HttpSession session = request.getSession();

			String ipAddress = request.getRemoteAddr();
			String hostname = request.getRemoteHost();

			conn = ConnectionUtil.getConnection(LicNo);

			StringBuilder query;

			// The builder is local, so the lock in effect serializes the insert call across
			// threads in this JVM.
			synchronized (lock) {
				query = new StringBuilder(150);
				query.append("insert into WEBREPORTER_LOGIN_INFO ( LOGIN_ID, LOGIN_TIME, CLIENT_NAME, CLIENT_ID, SESSION_ID)");

				query.append(" values (");

				query.append("?");
				query.append(", now(), ?");
				query.append(", ?");
				query.append(", ?");

				query.append(")");

				// Bind order follows the column list: LOGIN_ID gets login_id, CLIENT_NAME the
				// remote host, CLIENT_ID the remote address and SESSION_ID the session id.
				// LOGIN_TIME comes from now().
				DatabaseUtil.executeQuery(conn, query.toString(), login_id, hostname, ipAddress, session.getId());
			}

		} catch (Exception ex) {
			logger.log(Level.INFO, "Problem in Update User Session Info", ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while processing my", ex);
				}
			}
		}
	}

	/**
	 * Stamps LOGOUT_TIME on every login row carrying this session's id, closing the rows written
	 * by the overload above. DatabaseUtil manages the connection here, and failures are logged and
	 * rethrown.
	 */
	public static void updateUserSessionInfo(HttpSession session) throws Exception {

		String SessionId = "";
		String query = null;
		try {

			SessionId = session.getId();

			query = "update WEBREPORTER_LOGIN_INFO set LOGOUT_TIME = now() where SESSION_ID = '" + SessionId + "'";

			DatabaseUtil.executeQuery(query);

		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while processing my", ex);
			throw ex;
		}
	}

	/**
	 * Returns a map with keys "today", "thisWeek" and "thisMonth". Each inner map holds "added",
	 * "assigned", "fromdate", "todate", "type", plus the "added_<value>" and "assigned_<value>"
	 * breakdowns from the helpers. Any failure is logged and rethrown after the result set and
	 * connection are closed.
	 */
	public static HashMap<String, HashMap<String, String>> getCommentSummary(HttpServletRequest request) throws Exception {

		ResultSet rs = null;
		Connection connection = null;
		HashMap<String, HashMap<String, String>> commnetMap = new HashMap<String, HashMap<String, String>>(0);

		String settingsJoin;
		String settingsWhere;
		String settingsFilter;

		String assignSettings;
		String settingsDate;
		String assignFilter;

		try {

			connection = ConnectionUtil.getConnection();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

			settingsJoin = "SELECT COUNT('X') COMMENTS FROM MED_REPORT_USERNOTE mru "
					+ "INNER JOIN MED_REPORT_USERNOTE_DTL mrd ON mru.MRU_USERNOTE_ID = mrd.MRU_USERNOTE_HDR_ID ";
			settingsWhere = "WHERE 1=1 ";
			settingsFilter = "";

			assignSettings = "SELECT COUNT('X') COMMENTS FROM MED_REPORT_USERNOTE_DTL ";
			settingsDate = "WHERE 1=1 ";
			assignFilter = "";

			HashMap<String, String> settingsFilterMap = null;

			// One Date fixes "now" for all three periods. toDtStr is tomorrow and serves as the
			// exclusive upper bound, so each range covers the whole of today whatever time the
			// notes carry.
			Date dt = new Date();

			String fromDtStr = df.format(dt);

			Calendar toDt = Calendar.getInstance(); // today's calendar
			toDt.setTime(dt);
			toDt.add(Calendar.DATE, 1);

			String toDtStr = df.format(toDt.getTime());

			// Two filters are needed because the header table is dated by MRU_USERNOTE_DATE and
			// the detail table by MRU_USERNOTE_DTL_DATE. Both compare against yyyy-MM-dd literals.
			String fromDateFilter = "AND  '" + fromDtStr + "'<=MRU_USERNOTE_DATE AND '" + toDtStr + "'> MRU_USERNOTE_DATE";
			String settingsFromDate = "AND  '" + fromDtStr + "'<=MRU_USERNOTE_DTL_DATE AND '" + toDtStr + "'> MRU_USERNOTE_DTL_DATE";

			String login = WebUtil.getLoginId(request);
			// "added" counts notes this login wrote that have no assignee, null or empty.
			// "assigned" counts detail rows assigned to this login. Each clause holds one
			// placeholder for the login.
			String loginId = "AND MRU_LOGIN_ID = ? AND (mrd.MRU_ASSIGNED_TO is null or mrd.MRU_ASSIGNED_TO = '') ";
			String assingToLogin = "AND MRU_ASSIGNED_TO = ? ";

			// Today's Summary START
			settingsFilter = settingsJoin + settingsWhere + loginId + fromDateFilter;

			rs = DatabaseUtil.getResultSet(connection, settingsFilter, login);

			// COUNT without GROUP BY returns exactly one row, so this single next lands on the
			// total.
			rs.next(); // forward to set cursor
			settingsFilterMap = new HashMap<String, String>();
			settingsFilterMap.put("added", (rs.getString("COMMENTS"))); // added comments by login user
			settingsFilterMap.put("fromdate", fromDtStr);
			settingsFilterMap.put("todate", toDtStr);
			rs.close();
			rs = null;

			assignFilter = assignSettings + settingsDate + assingToLogin + settingsFromDate;

			rs = DatabaseUtil.getResultSet(connection, assignFilter, login); // assigned comments to login user today's count.

			rs.next(); // forward to set cursor
			settingsFilterMap.put("assigned", (rs.getString("COMMENTS")));

			rs.close();
			rs = null;
			// get summaries by types.
			putAddedCounts(connection, loginId, login, fromDateFilter, settingsFilterMap);
			putAssignedCounts(connection, assingToLogin, login, settingsFromDate, settingsFilterMap);

			settingsFilterMap.put("type", "Today");
			commnetMap.put("today", settingsFilterMap);
			// Today's Summary END

			// This Month Summary START
			final Calendar c = Calendar.getInstance();
			final int month = c.get(Calendar.MONTH);
			// Moves to day 1 of the current month. The formatter keeps only the date part, so the
			// time of day left in c doesn't matter.
			c.set(c.get(Calendar.YEAR), month, 1); //first Day of current month.
			final String mnthDt = df.format(c.getTime());

			fromDateFilter = "AND  '" + mnthDt + "'<=MRU_USERNOTE_DATE AND '" + toDtStr + "'> MRU_USERNOTE_DATE";
			settingsFromDate = "AND  '" + mnthDt + "'<=MRU_USERNOTE_DTL_DATE AND '" + toDtStr + "'> MRU_USERNOTE_DTL_DATE";

			settingsFilter = settingsJoin + settingsWhere + loginId + fromDateFilter;
			rs = DatabaseUtil.getResultSet(connection, settingsFilter, login);
			rs.next(); // forward to set cursor
			settingsFilterMap = new HashMap<String, String>();
			settingsFilterMap.put("added", rs.getString("COMMENTS"));
			settingsFilterMap.put("fromdate", mnthDt);
			settingsFilterMap.put("todate", toDtStr);
			rs.close();
			rs = null;

			assignFilter = assignSettings + settingsDate + assingToLogin + settingsFromDate;
			rs = DatabaseUtil.getResultSet(connection, assignFilter, login);
			rs.next(); // forward to set cursor
			settingsFilterMap.put("assigned", rs.getString("COMMENTS"));
			settingsFilterMap.put("type", "This Month");
			rs.close();
			rs = null;

			// get summaries by types
			putAddedCounts(connection, loginId, login, fromDateFilter, settingsFilterMap);
			putAssignedCounts(connection, assingToLogin, login, settingsFromDate, settingsFilterMap);

			commnetMap.put("thisMonth", settingsFilterMap);
			// This Month Summary END

			// This Week Summary START
			final Calendar cal = Calendar.getInstance();
			final int day = cal.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK counts Sunday as 1, so on a Wednesday (4) the offset is -3 and the week
			// starts on Sunday. On a Sunday the offset is 0 and the week is today alone.
			final int days = -(day - 1); // calculate offset days to first Day of week.

			// Reset to dt so the offset is applied to the same instant that today's range used.
			cal.setTime(dt);
			cal.add(Calendar.DATE, days); // add offset days to get first day of week.
			final String wkDt = df.format(cal.getTime());

			fromDateFilter = "AND  '" + wkDt + "'<=MRU_USERNOTE_DATE AND '" + toDtStr + "'> MRU_USERNOTE_DATE";
			settingsFromDate = "AND  '" + wkDt + "'<=MRU_USERNOTE_DTL_DATE AND '" + toDtStr + "'> MRU_USERNOTE_DTL_DATE";

			settingsFilter = settingsJoin + settingsWhere + loginId + fromDateFilter;
			rs = DatabaseUtil.getResultSet(connection, settingsFilter, login);
			rs.next(); // forward to set cursor
			settingsFilterMap = new HashMap<String, String>();
			settingsFilterMap.put("added", rs.getString("COMMENTS"));
			settingsFilterMap.put("fromdate", wkDt);
			settingsFilterMap.put("todate", toDtStr);
			rs.close();
			rs = null;

			assignFilter = assignSettings + settingsDate + assingToLogin + settingsFromDate;
			rs = DatabaseUtil.getResultSet(connection, assignFilter, login);
			rs.next(); // forward to set cursor
			settingsFilterMap.put("assigned", rs.getString("COMMENTS"));
			settingsFilterMap.put("type", "This Week");
			rs.close();
			rs = null;

			// get summaries by types
			putAddedCounts(connection, loginId, login, fromDateFilter, settingsFilterMap);
			putAssignedCounts(connection, assingToLogin, login, settingsFromDate, settingsFilterMap);

			commnetMap.put("thisWeek", settingsFilterMap);
			// This Week Summary END

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Problem in Get Comment Summary!!", ex);
			throw ex;
		} finally {

			// Closes a result set that was still open when a step threw. Each step nulls rs after
			// closing it, so nothing is closed twice.
			if (null != rs) {
				rs.close();
			}
			if (null != connection) {
				connection.close();
			}
		}

		return commnetMap;
	}

	/**
	 * Returns the lower-cased MRU_USERNOTE_TYPE values of rows with MRU_EDITABLE = 0, or null when
	 * there are none. Values are joined with commas and split again, so a value containing a comma
	 * comes back as several entries.
	 */
	public static String[] getCommentType() throws Exception {
		ResultSet rs = null;

		Connection connection = null;
		String query;
		String typeValues[];
		StringBuilder crntVal = new StringBuilder(50);

		typeValues = null;

		try {

			connection = ConnectionUtil.getConnection();

			query = "SELECT MRU_USERNOTE_TYPE FROM MED_REPORT_UNOTE_TYPE WHERE MRU_EDITABLE = 0";

			rs = DatabaseUtil.getResultSet(connection, query);

			crntVal.setLength(0);

			while (rs.next()) {
				if (crntVal.length() > 0) {
					crntVal.append(",");
				}
				crntVal.append(rs.getString("MRU_USERNOTE_TYPE").toLowerCase());
			}

			// rs is nulled after this close so the finally block doesn't close it a second time.
			DatabaseUtil.closeStatement(rs);
			rs = null;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Problem in getting Comment Types!!", ex);
			throw ex;
		} finally {

			if (rs != null) {
				DatabaseUtil.closeStatement(rs);
			}
			if (connection != null) {
				connection.close();
			}
		}
		// The split runs after the connection is closed; an empty builder leaves the result null.
		if (crntVal.length() > 0) {
			typeValues = crntVal.toString().split(",");
		}

		return typeValues;
	}

	/**
	 * Same pattern as getCommentType, applied to the grade table.
	 */
	public static String[] getCommentGrade() throws Exception {
		ResultSet rs = null;

		Connection connection = null;
		String query;
		String typeValues[];
		StringBuilder crntVal = new StringBuilder(50);

		typeValues = null;

		try {

			connection = ConnectionUtil.getConnection();

			query = "SELECT MRU_USERNOTE_GRADE FROM MED_REPORT_UNOTE_GRADE WHERE MRU_EDITABLE = 0";

			rs = DatabaseUtil.getResultSet(connection, query);

			crntVal.setLength(0);

			while (rs.next()) {
				if (crntVal.length() > 0) {
					crntVal.append(",");
				}
				crntVal.append(rs.getString("MRU_USERNOTE_GRADE").toLowerCase());
			}

			DatabaseUtil.closeStatement(rs);
			rs = null;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Problem in getting Comment Grades!!", ex);
			throw ex;
		} finally {

			if (rs != null) {
				DatabaseUtil.closeStatement(rs);
			}
			if (connection != null) {
				connection.close();
			}
		}
		if (crntVal.length() > 0) {
			typeValues = crntVal.toString().split(",");
		}

		return typeValues;
	}

	/**
	 * Same pattern as getCommentType, applied to the status table.
	 */
	public static String[] getCommentStatus() throws Exception {
		ResultSet rs = null;

		Connection connection = null;
		String query;
		String typeValues[];
		StringBuilder crntVal = new StringBuilder(50);

		typeValues = null;

		try {

			connection = ConnectionUtil.getConnection();

			query = "SELECT MRU_USERNOTE_STATUS FROM MED_REPORT_UNOTE_STATUS WHERE MRU_EDITABLE = 0";

			rs = DatabaseUtil.getResultSet(connection, query);

			crntVal.setLength(0);

			while (rs.next()) {
				if (crntVal.length() > 0) {
					crntVal.append(",");
				}
				crntVal.append(rs.getString("MRU_USERNOTE_STATUS").toLowerCase());
			}

			DatabaseUtil.closeStatement(rs);
			rs = null;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Problem in getting Comment Status!!", ex);
			throw ex;
		} finally {
			if (rs != null) {
				DatabaseUtil.closeStatement(rs);
			}
			if (connection != null) {
				connection.close();
			}

		}
		if (crntVal.length() > 0) {
			typeValues = crntVal.toString().split(",");
		}
		return typeValues;
	}

	/**
	 * Runs three grouped counts over the header-detail join, filtered by the caller's login clause
	 * and date clause, and stores each as "added_<lower-cased value>". For example, three notes of
	 * priority High give added_high = "3". All three groups share one key space, so a status value
	 * equal to a priority value overwrites it. A null group value becomes the key "added_null".
	 */
	private static void putAddedCounts(Connection connection, String loginId, String login, String date,
			HashMap<String, String> settingsFilterMap) throws Exception {

		ResultSet rs = null;
		String query;
		String crntVal = null;
		String bthcnt = null;
		try {

			// get summaries by types
			query = "SELECT MRU_USERNOTE_PRIORITY, COUNT('X') COUNTS FROM MED_REPORT_USERNOTE mru "
					+ " INNER JOIN MED_REPORT_USERNOTE_DTL mrd ON mru.MRU_USERNOTE_ID = mrd.MRU_USERNOTE_HDR_ID ";

			// for MRU_USERNOTE_PRIORITY
			rs = DatabaseUtil.getResultSet(connection, query + loginId + date + " GROUP BY MRU_USERNOTE_PRIORITY ", login);
			while (rs.next()) {
				crntVal = rs.getString("MRU_USERNOTE_PRIORITY");
				if (null != crntVal) {
					crntVal = crntVal.toLowerCase();
				}
				bthcnt = rs.getString("COUNTS");
				settingsFilterMap.put("added_" + crntVal, bthcnt);
			}
			rs.close();
			rs = null;

			// for MRU_USERNOTE_STATUS
			query = "SELECT MRU_USERNOTE_STATUS, COUNT('X') COUNTS FROM MED_REPORT_USERNOTE mru "
					+ " INNER JOIN MED_REPORT_USERNOTE_DTL mrd ON mru.MRU_USERNOTE_ID = mrd.MRU_USERNOTE_HDR_ID ";

			rs = DatabaseUtil.getResultSet(connection, query + loginId + date + " GROUP BY MRU_USERNOTE_STATUS ", login);
			while (rs.next()) {
				crntVal = rs.getString("MRU_USERNOTE_STATUS");
				if (null != crntVal) {
					crntVal = crntVal.toLowerCase();
				}
				bthcnt = rs.getString("COUNTS");
				settingsFilterMap.put("added_" + crntVal, bthcnt);
			}
			rs.close();
			rs = null;

			//for MRU_ASSIGNED_STATUS
			query = "SELECT MRU_ASSIGNED_STATUS, COUNT('X') COUNTS FROM MED_REPORT_USERNOTE mru "
					+ " INNER JOIN MED_REPORT_USERNOTE_DTL mrd ON mru.MRU_USERNOTE_ID = mrd.MRU_USERNOTE_HDR_ID ";
			rs = DatabaseUtil.getResultSet(connection, query + loginId + date + " GROUP BY MRU_ASSIGNED_STATUS ", login);
			while (rs.next()) {
				crntVal = rs.getString("MRU_ASSIGNED_STATUS");
				if (null != crntVal) {
					crntVal = crntVal.toLowerCase();
				}
				bthcnt = rs.getString("COUNTS");
				settingsFilterMap.put("added_" + crntVal, bthcnt);
			}
			rs.close();
			rs = null;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Problem in updating detailed counts!!", ex);
			throw ex;
		} finally {
			if (null != rs) {
				rs.close();
			}
		}

	}

	/**
	 * Same three groupings over the detail table alone, stored as "assigned_<lower-cased value>".
	 * Rows whose group value is null are skipped. The caller's clause and date filter are appended
	 * after "WHERE 1=1".
	 */
	private static void putAssignedCounts(Connection connection, String loginId, String login, String date,
			HashMap<String, String> settingsFilterMap)
			throws Exception {

		ResultSet rs = null;
		String query;
		String crntVal = null;
		String bthcnt = null;
		try {
			//for MRU_USERNOTE_PRIORITY
			query = "SELECT MRU_USERNOTE_PRIORITY, COUNT('X') COUNTS FROM MED_REPORT_USERNOTE_DTL ";

			// "WHERE 1=1" lets the caller's fragments, which start with AND, attach directly.
			rs = DatabaseUtil.getResultSet(connection, query + "WHERE 1=1 " + loginId + date
					+ " GROUP BY MRU_USERNOTE_PRIORITY ");
			while (rs.next()) {
				crntVal = rs.getString("MRU_USERNOTE_PRIORITY");
				if (null != crntVal) {
					crntVal = crntVal.toLowerCase();
					bthcnt = rs.getString("COUNTS");
					settingsFilterMap.put("assigned_" + crntVal, bthcnt);
				}
			}
			rs.close();
			rs = null;

			//for MRU_USERNOTE_STATUS
			query = "SELECT MRU_USERNOTE_STATUS, COUNT('X') COUNTS FROM MED_REPORT_USERNOTE_DTL ";

			rs = DatabaseUtil.getResultSet(connection, query + "WHERE 1=1 " + loginId + date
					+ " GROUP BY MRU_USERNOTE_STATUS ");
			while (rs.next()) {
				crntVal = rs.getString("MRU_USERNOTE_STATUS");
				if (null != crntVal) {
					crntVal = crntVal.toLowerCase();
					bthcnt = rs.getString("COUNTS");
					settingsFilterMap.put("assigned_" + crntVal, bthcnt);
				}
			}
			rs.close();
			rs = null;

			//for MRU_ASSIGNED_STATUS
			query = "SELECT MRU_ASSIGNED_STATUS, COUNT('X') COUNTS FROM MED_REPORT_USERNOTE_DTL ";

			rs = DatabaseUtil.getResultSet(connection, query + "WHERE 1=1 " + loginId + date
					+ " GROUP BY MRU_ASSIGNED_STATUS ");
			while (rs.next()) {
				crntVal = rs.getString("MRU_ASSIGNED_STATUS");
				if (null != crntVal) {
					crntVal = crntVal.toLowerCase();
					bthcnt = rs.getString("COUNTS");
					settingsFilterMap.put("assigned_" + crntVal, bthcnt);
				}
			}
			rs.close();
			rs = null;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Problem in updating detailed counts!!", ex);
			throw ex;
		} finally {
			if (null != rs) {
				rs.close();
			}
		}
	}
}
