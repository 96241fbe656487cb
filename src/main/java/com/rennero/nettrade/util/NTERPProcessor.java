/*
 * Polls a notification table for pending rows and forwards each one to a local HTTP service, then
 * records the outcome in the row's status. processERP reads rows with status P. A row named
 * hqnt_patches triggers a patch request on the service port. Other rows are parsed by
 * getTransValue into name=value pairs and handed to SendNTERPExport, which adds identification
 * values from ftp_settings and the financial year, URL-encodes the result and sends a GET. Both
 * paths call httprequest, which returns empty text on failure, and updateStatus sets the row to C
 * or F. localpath is static, so it is built once and shared by every instance.
 */
package com.rennero.nettrade.util;

import com.rennero.nettrade.servlet.InitNetTradeServlet;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NTERPProcessor {

	private static final Logger logger = Logger.getLogger("NTERPProcessor class");
	private final String erppath = "/NetTrade/req/sendTrans/";
	private static String localpath = "";

	public void processERP() {
		logger.log(Level.INFO, BackUpValidator.baseSchema);
		// getLocalurl runs first so that localpath is filled before it is checked.
		getLocalurl();
		if (localpath.isEmpty()) {
			logger.log(Level.INFO, "localpath is empty");
			return;
		}
		if (!BackUpValidator.baseSchema.isEmpty()) {
			// The like pattern picks names that begin with NTERP!##!, the layout that
			// getTransValue splits. The exact name hqnt_patches selects patch rows.
			String qry = "select mnt_no,mnt_name,mnt_value,mnt_status from "
					+ BackUpValidator.baseSchema
					+ "..med_notify_trans where mnt_status in ('P') and (mnt_name like 'NTERP!##!%' or mnt_name like 'hqnt_patches')";
			try (Connection con = ConnectionUtil.getConnection();
					ResultSet rs = DatabaseUtil.getResultSet(con, qry)) {
				while (rs.next()) {
					if (rs.getString("mnt_name").toString().equals("hqnt_patches")) {
						processPatch(rs.getInt("mnt_no"));
					} else {
						getTransValue(rs.getInt("mnt_no"), rs.getString("mnt_name"), rs.getString("mnt_value"));
					}
				}
			} catch (SQLException sqlex) {
				logger.log(Level.SEVERE, sqlex.toString());
			} catch (Exception ex) {
				logger.log(Level.SEVERE, ex.toString());
			}
		} else {
			logger.log(Level.INFO, "dbName is empty");
		}

	}

	/**
	 * mntname has the form NTERP!##!<master id>!##!<names joined by !$$!>, and mntvalue holds the
	 * values in the same order. For example, name NTERP!##!M1!##!A!$$!B with value "1 !$$! 2"
	 * becomes " A=1 B=2". The -1 limit keeps trailing empty values so that positions still line
	 * up.
	 */
	private void getTransValue(int mntno, String mntname, String mntvalue) {
		// All whitespace is removed, including inside values, because the pairs are later joined
		// with single spaces.
		mntvalue = mntvalue.replaceAll("\\s+", "");
		logger.log(Level.INFO, "mntno : " + mntno + " mntname " + mntname + " mntvalue " + mntvalue);
		String ERPexportval = "";
		String erpMasterid = mntname.split("!##!")[1];
		String[] spltERPParamName = mntname.split("!##!")[2].split("!\\$\\$!");
		String[] spltERPParamValue = mntvalue.split("!\\$\\$!", -1);
		// Each name takes the value at the same index.
		for(int i = 0; i < spltERPParamName.length; i++){
			ERPexportval = ERPexportval + " " + spltERPParamName[i] + "=" + spltERPParamValue[i];
		}
		SendNTERPExport(erpMasterid, ERPexportval, mntno);
	}

	/**
	 * Calls the service's newpatch endpoint. A non-empty 200 reply marks the row C; any other
	 * outcome marks it F.
	 */
	private void processPatch(int mnt_no) {
		logger.log(Level.INFO, InitNetTradeServlet.ntHome + "\\TestApp.exe");
		try {
			if (!InitNetTradeServlet.NT_service_port.isEmpty()) {
				String resp = httprequest("http://localhost:" + InitNetTradeServlet.NT_service_port + "//newpatch");
				updateStatus(mnt_no, resp.isEmpty() ? "F" : "C"); // not reached or refused: failed
			} else {
				logger.log(Level.INFO, "NT Service port is not available");
				updateStatus(mnt_no, "F");
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, ex.toString());
			updateStatus(mnt_no, "F");
		}
	}

	private void SendNTERPExport(String erpMasterid, String ERPexportval, int mntno) {
		String nterpcomapny = "C1";
		String ntlcode = "";
		String ntacode = "";
		String ntccode = "";
		// The master id must not already carry the identification parameters appended below
		if (erpMasterid.toUpperCase().contains("LCODE") || erpMasterid.toUpperCase().contains("OUTLETID")
				|| erpMasterid.toUpperCase().contains("COMPANYCODE")) {
			return;
		}
		String qry = "";
		qry = "Select code,mycustcode,company_code from ftp_settings  where reg_status='R' and ptype='H' and company_code='"
				+ nterpcomapny + "'";
		try (Connection con = ConnectionUtil.getConnection(); 
				ResultSet rs = DatabaseUtil.getResultSet(con, qry)) {
			// Only the first matching ftp_settings row is used. If there is none, the row is
			// marked F.
			if (rs.next()) {
				ntlcode = rs.getString("Code");
				ntacode = rs.getString("mycustcode");
				ntccode = rs.getString("company_code");
			} else {
				updateStatus(mntno, "F");
			}
		} catch (SQLException ex) {
			logger.log(Level.SEVERE, ex.toString());
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.toString());
		}

		// Nothing is sent when the lookup failed or a column was empty. After a SQL error the row
		// keeps status P, so it is tried again on the next run.
		if (ntlcode.isEmpty() || ntacode.isEmpty() || ntccode.isEmpty()) {
			return;
		}
		// With code values L, A and C1 and year Y, master id M1 gives "M1 LCODE=L OutletId=A
		// COMPANYCODE=1 DBYEAR=Y". Every C is stripped from the company code.
		String filterConditon = erpMasterid + " LCODE=" + ntlcode + " OutletId=" + ntacode + " COMPANYCODE="
				+ ntccode.replaceAll("C", "") + " DBYEAR=" + BackUpValidator.financialyear;
		String reqStr = "";
		try {
			// The filter, the row number as geninfo.AHD_TRAN_ID, and the pairs are encoded as one
			// path segment, so spaces become + and = becomes %3D.
			reqStr = localpath + erppath
					+ URLEncoder.encode(
							filterConditon + " geninfo.AHD_TRAN_ID=" + mntno + ERPexportval,
							"UTF-8");
			String resp = "";
			resp = httprequest(reqStr);
			// An empty reply leaves the row at P, so it is picked up again on the next run.
			if (!resp.isEmpty()) {
				logger.log(Level.INFO, resp);
				updateStatus(mntno, "C");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.toString());
		}
	}

	/**
	 * Opens its own connection for each call, so it can run while processERP's result set is still
	 * open.
	 */
	private void updateStatus(int id, String sts) {
		String qry = "update " + BackUpValidator.baseSchema + "..med_notify_trans set mnt_status='" + sts
				+ "' where mnt_no=" + id;
		try (Connection con = ConnectionUtil.getConnection()) {
			DatabaseUtil.executeQuery(con, qry);
		} catch (SQLException ex) {
			logger.log(Level.SEVERE, ex.toString());
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.toString());
		}
	}

	private void getLocalurl() {
		// Once set, localpath is kept for the life of the class, so later changes to regPort are
		// not seen.
		if (!localpath.isEmpty()) {
			return;
		}
		localpath = "http://localhost:" + InitNetTradeServlet.regPort;

	}

	/**
	 * Returns the body with line breaks dropped. Callers treat an empty string as failure, which
	 * covers non-200 codes, exceptions and an empty 200 body.
	 */
	private String httprequest(String url) {
		HttpURLConnection con = null;
		logger.log(Level.SEVERE, "REQ url : " + url);
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("GET");
			con.setDoOutput(true);

			int responseCode = con.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return "";
			}
			BufferedReader responseReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuilder responseData = new StringBuilder();
			String responseLine;
			while ((responseLine = responseReader.readLine()) != null) {
				responseData.append(responseLine);
			}
			responseReader.close();
			return responseData.toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString());
		} finally {
			con.disconnect();
		}
		return "";
	}
}
