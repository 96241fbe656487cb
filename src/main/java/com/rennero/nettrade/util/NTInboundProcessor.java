/*
 * Imports the pending inbound files recorded in comm_recv_trans, one run at a time under a static
 * lock. A run is refused if the lock is held, if HQ is not active, or if the service-pack state
 * view returns any row. Each pending row is joined to ftp_settings to build metadata, and the file
 * is handed to CommInboundUtil according to its extension. The row is then marked 'C' and the file
 * moved to a per-customer archive folder; a failure marks the row 'F' with a shortened message. An
 * optional PrintWriter receives a numbered report.
 */
package com.rennero.nettrade.util;

import com.rennero.common.fw.io.util.CommInboundUtil;
import com.rennero.nettrade.servlet.InitNetTradeServlet;
import com.rennero.raymedi.common.nettrade.NetTradeUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NTInboundProcessor {
	/**
	 * Lock for import files
	 */
	public static ReentrantLock importSyncLock = new ReentrantLock();

	private static final Logger logger = Logger.getLogger("NTInboundProcessor.class");

	private void moveFileToArchive(String fileName, String myCustCode) throws Exception {
		File srcFile = new File(fileName);
		String archiveDir = NetTradeUtil.getImpFileName() + "\\Archive\\" + myCustCode;
		String archiveFile = archiveDir + "\\" + srcFile.getName();
		File destDir = new File(archiveDir);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		File destFile = new File(archiveFile);
		if (destFile.exists()) {
			destFile.delete();
		}
		srcFile.renameTo(destFile);
	}

	private void doProcessInboundFile(Connection con, String csvfilename, String fileType, String recvId,
			HashMap<String, Object> paramObject) throws Exception {
		CommInboundUtil.doProcessInboundFile(con, csvfilename, fileType, recvId, paramObject);
	}

	public void processPendingTransactions(PrintWriter out) {
		Connection con = null;
		ResultSet rs = null;

		// Returns early while another run holds importSyncLock.
		if (isImportInProgress()) {
			if (out != null) {
				out.println("Files already being imported");
			}
			return;
		}
		if (!InitNetTradeServlet.isHQActive) {
			if (out != null) {
				out.println("HQ is not available or not registered");
			}
			logger.log(Level.INFO, "HQ is not available or not registered");
			return;
		}
		String patch_qry = "";
		// Edition "1" reads the view from the Raymedi database; other editions read it from the
		// base schema.
		if (InitNetTradeServlet.chkEdition.equals("1")) {
			patch_qry = "SELECT TOP 1 * FROM Raymedi..VU_CONNECTPLUS_SPACK_STATE";
		} else {
			patch_qry = "SELECT TOP 1 * FROM " + BackUpValidator.baseSchema + "..VU_CONNECTPLUS_SPACK_STATE";
		}

		try (Connection patchCon = ConnectionUtil.getConnection();
				ResultSet patchRs = DatabaseUtil.getResultSet(patchCon, patch_qry);) {

			// Any row means a patch is still running. This return, and the error returns below,
			// all happen before the lock is taken.
			if (patchRs.next()) {
				logger.log(Level.SEVERE,
						"Product patch is still in-progress. So sync process hold till the spack completion");
				return;
			}
		} catch (SQLException sqlex) {
			logger.log(Level.SEVERE, sqlex.toString());
			return;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.toString());
			return;
		} finally {
			patch_qry = null;
		}
		try {
			importSyncLock.lock();
			int sno = 0;
			StringBuilder qry = new StringBuilder();
			qry.setLength(0);
			qry.append(
					"select a.crt_recv_id, a.crt_filename, a.crt_contact_id, a.crt_company_code, ifnull(b.mycustcode,'1') as mycustcode, a.crt_f_name\t from comm_recv_trans a ");
			qry.append(
					" left join ftp_settings b on b.code=a.crt_contact_id and convert(int,replace(b.company_code,'C',''))=a.crt_company_code");
			// The subquery returns no rows at all until at least one .CFG file has reached status
			// 'C'; otherwise rows come in receive-id order.
			qry.append(" where a.crt_status='P' and a.cpgm_process_group_id=0 "
					+ "AND (SELECT COUNT(CRT_F_NAME) FROM COMM_RECV_TRANS "
					+ "WHERE CHARINDEX('.CFG',UPPER(CRT_F_NAME)) <>0 AND CRT_STATUS='C')<>0 "
					+ "order by 1");
			rs = DatabaseUtil.getResultSet(qry.toString());
			while (rs.next()) {
				String recvId = rs.getString("crt_recv_id");
				String fileName = rs.getString("crt_filename");
				String companyId = rs.getString("crt_company_code");
				String myCustCode = rs.getString("mycustcode");
				String code = rs.getString("crt_contact_id");

				HashMap<String, Object> paramObject = new HashMap<String, Object>();
				HashMap<String, String> metaData = new HashMap<String, String>();
				metaData.put("LCODE", code);
				metaData.put("OutletId", myCustCode);
				metaData.put("COMPANYCODE", companyId);
				metaData.put("DBYEAR", InitNetTradeServlet.dbYear);

				// Only edition "1" looks up a trac database name for the company; other editions
				// pass an empty one.
				if ("1".equalsIgnoreCase(InitNetTradeServlet.chkEdition)) {
					String tracDB = DatabaseUtil.getString(
							"select DBName from detrac_master..acccompanygroup where companycode='" + companyId + "'");
					metaData.put("TRACDBNAME", tracDB);
				} else {
					metaData.put("TRACDBNAME", "");
				}
				paramObject.put("metaData", metaData);

				try {
					String fileType = null;
					con = ConnectionUtil.getConnection();
					// The extension check is case-sensitive; any other extension leaves fileType
					// null, so the row is skipped and stays 'P'.
					if (fileName.endsWith(".xml")) {
						fileType = "xml";
					} else if (fileName.endsWith(".csv")) {
						logger.log(Level.INFO, "Importing CSV file");
						fileType = "csv";
					}

					if (fileType != null) {
						doProcessInboundFile(con, fileName, fileType, recvId, paramObject);
						// If archiving throws after this update, the catch block overwrites the
						// status with 'F'.
						DatabaseUtil.executeQuery(con,
								"Update comm_recv_trans set crt_remark='Completed', crt_status='C',crt_tran_comp_time=getdate() where crt_recv_id="
										+ recvId);
						moveFileToArchive(fileName, myCustCode);
						if (out != null) {
							sno++;
							out.println(sno + "] Import successful - " + recvId + " - " + new File(fileName).getName());

							out.println("");
							out.println("");
							out.println("");
						}
					}
					con.close();
					con = null;
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					String crispError = ConnectionUtil.getEscapeString(e.getMessage());
					// Keeps at most 499 characters: a 500-character message is cut to substring(0,
					// 499).
					crispError = crispError.length() < 500 ? crispError : crispError.substring(0, 499);
					DatabaseUtil.executeQuery(con, "Update comm_recv_trans set crt_status='F',crt_remark='"
							+ crispError + "' where crt_recv_id=" + recvId);
					if (out != null) {
						// For macro failures, only the text from "Failure Reason :" up to " at
						// unknown" is reported to the writer; the database keeps the longer
						// message.
						if (crispError.contains("util.InboundMacroUtil.throwException")
								&& crispError.indexOf("Failure Reason :") > 0
								&& crispError.indexOf(" at unknown") > 0) {
							crispError = crispError.substring(crispError.indexOf("Failure Reason :"),
									crispError.indexOf(" at unknown"));
						}

						sno++;
						out.println(sno + "] Import failed - " + recvId + " - " + new File(fileName).getName() + " :");
						out.println(crispError);

						out.println("");
						out.println("");
						out.println("");
					}
				} finally {
					if (con != null) {
						DatabaseUtil.closeConnection(con);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			// Releasing in finally lets the next call proceed even after an unexpected error.
			importSyncLock.unlock();

			if (rs != null) {
				DatabaseUtil.closeResultSet(rs);
			}
			if (con != null) {
				DatabaseUtil.closeConnection(con);
			}
		}
	}

	/**
	 * Runs an import with no report output.
	 */
	public void importFiles() {
		processPendingTransactions(null);
	}

	/**
	 * isLocked is true while any thread holds the lock, including the calling thread.
	 */
	public static boolean isImportInProgress() {
		if (importSyncLock.isLocked()) {
			return true;
		}
		return false;
	}
}
