/* STAND-IN: the NetTrade communication framework's FileTransactionUtil (vendor library that
 * cannot be had): the outbound file queue (comm_outbound_trans) and its sending to the
 * contacts (the HQ), posted to the contact's file exchange, <contact URL>/RayMedi_HQ/comm/upload. */
package com.rennero.common.fw.comm.communication;

import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.common.fw.comm.util.ContactDefaults;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTransactionUtil {

    private static final Logger logger = Logger.getLogger("FileTransactionUtil.class");

    /** The most files one sendPendingFiles run sends. */
    public static int maxFileCount = 100;

    /**
     * Queues the file FILE_NAME for the contact BRANCH_ID of COMPANY_CODE (TRANS_ID, TRANS_TYPE,
     * TRANS_REF_NO, PROCESS_GROUP_ID); sends the pending files at once when SEND_PENDING is true.
     */
    public void putOutbound(HashMap<String, String> param) throws Exception {
        String sql = "insert into comm_outbound_trans (cot_contact_id, cot_company_code, ctm_trans_id, cot_trans_type,"
                + " cot_file_name, cot_trans_ref_no, cpgm_process_group_id, cot_status) values (?,?,?,?,?,?,?,'P')";
        try (Connection con = ConnectionUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, param.get("BRANCH_ID"));
            ps.setString(2, param.get("COMPANY_CODE"));
            ps.setString(3, param.get("TRANS_ID"));
            ps.setString(4, param.get("TRANS_TYPE"));
            ps.setString(5, param.get("FILE_NAME"));
            ps.setString(6, param.get("TRANS_REF_NO"));
            ps.setString(7, param.get("PROCESS_GROUP_ID") == null ? "0" : param.get("PROCESS_GROUP_ID"));
            ps.executeUpdate();
        }
        logger.log(Level.INFO, "Outbound queued : " + param);
        if ("true".equalsIgnoreCase(param.get("SEND_PENDING"))) {
            sendPendingFiles();
        }
    }

    /** Sends the pending files, at most maxFileCount, oldest first. */
    public void sendPendingFiles() {
        send("select cot_id, cot_contact_id, cot_company_code, cot_file_name from comm_outbound_trans"
                + " where cot_status='P' order by cot_id", maxFileCount);
    }

    /** Sends every pending file of the contact of the company. */
    public void sendAllProcessFiles(String contactId, String companyCode) {
        send("select cot_id, cot_contact_id, cot_company_code, cot_file_name from comm_outbound_trans where cot_status='P'"
                + " and cot_contact_id='" + ConnectionUtil.getEscapeString(contactId) + "'"
                + " and cot_company_code='" + ConnectionUtil.getEscapeString(companyCode) + "' order by cot_id", 0);
    }

    private void send(String query, int maxRows) {
        try (ResultSet rs = DatabaseUtil.getResultSet(query, maxRows); Connection con = ConnectionUtil.getConnection()) {
            int sent = 0;
            while (rs.next()) {
                if (sendFile(con, rs.getInt("cot_id"), rs.getString("cot_contact_id"), rs.getString("cot_company_code"),
                        rs.getString("cot_file_name"))) {
                    sent++;
                }
            }
            logger.log(Level.INFO, "Outbound files sent : " + sent);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Sending the outbound files failed", e);
        }
    }

    private boolean sendFile(Connection con, int cotId, String contactId, String companyCode, String fileName) throws Exception {
        File f = new File(fileName);
        if (!f.isFile()) {
            mark(con, cotId, "F", "File not found : " + fileName);
            return false;
        }
        ContactDefaults cd = CmnlUtil.getContactDefault(contactId, companyCode);
        if (cd == null) {
            mark(con, cotId, "P", "Unknown contact " + contactId + "/" + companyCode);
            return false;
        }
        try {
            if (cd.commType != 2 || !cd.isStatic) {
                new CmnlUtil().getDynamicURL(con, cd, contactId, companyCode, "0");
            }
            HttpURLConnection http = CmnlUtil.openConnection(cd.getURL() + "/RayMedi_HQ/comm/upload?box="
                    + URLEncoder.encode(contactId, "UTF-8") + "&fileName=" + URLEncoder.encode(f.getName(), "UTF-8"));
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setFixedLengthStreamingMode(f.length());
            try (OutputStream out = http.getOutputStream()) {
                Files.copy(f.toPath(), out);
            }
            CmnlUtil.readText(http);
            mark(con, cotId, "C", "Sent");
            logger.log(Level.INFO, "Sent " + f.getName() + " to " + contactId + "/" + companyCode);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Sending " + fileName + " to " + contactId + "/" + companyCode + " failed", e);
            mark(con, cotId, "P", String.valueOf(e.getMessage()));
            return false;
        }
    }

    private void mark(Connection con, int cotId, String status, String remark) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("update comm_outbound_trans set cot_status=?, cot_remark=?,"
                + " cot_sent_time=" + ("C".equals(status) ? "getdate()" : "cot_sent_time") + " where cot_id=?")) {
            ps.setString(1, status);
            ps.setString(2, remark.length() > 500 ? remark.substring(0, 500) : remark);
            ps.setInt(3, cotId);
            ps.executeUpdate();
        }
    }
}
