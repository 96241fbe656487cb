/*
 * Saves six e-mail settings into HQ_EMAIL_CONFIG on the caller's connection, then starts or stops
 * a scheduled e-mail job chosen by the new EMAIL_STATUS value. process expects data to hold a
 * "savedata" map keyed by property name, and runs one prepared statement for every update. On any
 * failure it records an error message in main and rethrows.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.api.SMSJobsInterface;
import com.rennero.raymedi.common.gwt.server.SaveTx;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SmartAPIScheduleMail implements SaveTx {
	private static final Logger logger = Logger.getLogger("SmartAPIScheduleMail.class");

	public Map process(Connection conn, Map data, Map main) throws Exception {
		logger.log(Level.INFO, "Schedule mail config save starts DATA :" + data.toString() + "  \n MAIN : " + main.toString());
		try {
			// A missing savedata map aborts before any row is touched.
			if (data.get("savedata") == null) {
				throw new Exception("No data available for save operation");
			}
			PreparedStatement ps = null;
			HashMap map = (HashMap) data.get("savedata");
			String updateEmailConfig = "Update HQ_EMAIL_CONFIG set HEC_VALUE = ? where HEC_PROP = ? ";

			// Each block rebinds both parameters before execute, so one statement serves all six
			// updates; a property with no existing row is not inserted.
			ps = DatabaseUtil.getTransactionPreparedStatement(conn, updateEmailConfig);
			ps.setString(1, (String) map.get("EMAIL_FROM"));
			ps.setString(2, "EMAIL_FROM");
			ps.execute();

			ps.setString(1, (String) map.get("EMAIL_CC"));
			ps.setString(2, "EMAIL_CC");
			ps.execute();

			ps.setString(1, (String) map.get("EMAIL_BCC"));
			ps.setString(2, "EMAIL_BCC");
			ps.execute();

			ps.setString(1, (String) map.get("EMAIL_SUBJECT"));
			ps.setString(2, "EMAIL_SUBJECT");
			ps.execute();

			ps.setString(1, (String) map.get("EMAIL_STATUS"));
			ps.setString(2, "EMAIL_STATUS");
			ps.execute();

			ps.setString(1, (String) map.get("EMAIL_CONTENT"));
			ps.setString(2, "EMAIL_CONTENT");
			ps.execute();

			ps.close();
			String jobClass = "com.rennero.raymedi.commonweb.util.ScheduledEMailProcess";
			// The job object is created anew by reflection on every save.
			SMSJobsInterface job = (SMSJobsInterface) createInstance(jobClass);
			// Only "INACTIVE", ignoring case, stops the job; any other status, including null,
			// starts it.
			if ("INACTIVE".equalsIgnoreCase((String) map.get("EMAIL_STATUS"))) {
				logger.log(Level.SEVERE, "Stop the E-Mail services");
				job.stopJob();
			} else {
				logger.log(Level.SEVERE, "Start the E-Mail services");
				job.startJob();
			}
 
			return data;
		} catch (Exception e) {
			// The message goes into main before rethrowing, so the original exception still
			// reaches the caller.
			main.put("errormsg-class", "Error while processing Schedule mail save");
			throw e;
		}
	}

	/**
	 * Loads the class by name and calls its no-argument constructor; any failure is logged and
	 * null is returned.
	 */
	private static Object createInstance(String appClass) {
		Object apps = null;
		try {
			Class cls = Class.forName(appClass);
			apps = cls.newInstance();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception ", e);
		}
		return apps;
	}
}
