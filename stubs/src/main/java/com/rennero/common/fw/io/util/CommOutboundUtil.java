/*
 * STAND-IN: the NetTrade communication framework's CommOutboundUtil (vendor library that cannot
 * be had): writes the outbound file of a transaction master (comm_trans_master: ctm_trans_id,
 * ctm_trans_name, ctm_table_name, ctm_select_sql with $(PARAM) taken from the parameters) and
 * queues it in comm_outbound_trans for the HQ contact (LCODE of COMPANYCODE). The file is in the
 * form CommInboundUtil reads: "#table=<ctm_table_name>", a "#key=value" line per general info
 * entry, then the query's columns and rows as CSV.
 */
package com.rennero.common.fw.io.util;

import au.com.bytecode.opencsv.CSVWriter;

import com.rennero.common.fw.comm.communication.FileTransactionUtil;
import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.XFWParamGenerator;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommOutboundUtil {

    private static final Logger logger = Logger.getLogger("CommOutboundUtil.class");

    /**
     * Copies the parameters into outParams and adds those an outbound needs that are missing:
     * the registered HQ (LCODE, COMPANYCODE without its C, OutletId) and the DBYEAR.
     */
    public void setParamForOutbound(Connection con, HashMap<String, String> params, HashMap<String, String> outParams,
            HashMap<String, String> genInfo) throws Exception {
        outParams.putAll(params);
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select top 1 code, company_code, mycustcode from ftp_settings"
                        + " where ptype in ('H','SC') and reg_status='R'")) {
            if (rs.next()) {
                outParams.putIfAbsent("LCODE", rs.getString("code"));
                outParams.putIfAbsent("COMPANYCODE", rs.getString("company_code").replace("C", ""));
                outParams.putIfAbsent("OutletId", rs.getString("mycustcode"));
            }
        }
        if (!outParams.containsKey("DBYEAR")) {
            outParams.put("DBYEAR", DatabaseUtil.getString(con, "select sw_ver from shop_mast"));
        }
    }

    /** Writes the outbound file of the master (named fileName, or after the master and the time) and queues it. */
    public void sendOutbound(Connection con, String fileName, String masterId, HashMap<String, String> params,
            HashMap<String, Object> paramObject, HashMap<String, String> genInfo) throws Exception {
        String transName, table, sql;
        try (PreparedStatement ps = con.prepareStatement("select ctm_trans_name, ctm_table_name, ctm_select_sql"
                + " from comm_trans_master where ctm_trans_id=?")) {
            ps.setString(1, masterId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new Exception("No outbound transaction master " + masterId);
                }
                transName = rs.getString("ctm_trans_name");
                table = rs.getString("ctm_table_name");
                sql = rs.getString("ctm_select_sql");
            }
        }
        if (CmnlUtil.OUTBOUND_DIR == null) {
            CmnlUtil.setDirectoryInfo();
        }
        if (fileName == null) {
            fileName = masterId + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".csv";
        }
        File file = new File(CmnlUtil.OUTBOUND_DIR, fileName);
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(XFWParamGenerator.replaceKeys(sql, params));
                PrintWriter pw = new PrintWriter(file, "UTF-8")) {
            pw.println("#table=" + table);
            if (genInfo != null) {
                for (Map.Entry<String, String> e : genInfo.entrySet()) {
                    pw.println("#" + e.getKey() + "=" + e.getValue());
                }
            }
            CSVWriter writer = new CSVWriter(pw);
            writer.writeAll(rs, true);
            writer.flush();
        }
        HashMap<String, String> queue = new HashMap<String, String>();
        queue.put("TRANS_TYPE", transName);
        queue.put("TRANS_ID", masterId);
        queue.put("COMPANY_CODE", params.get("COMPANYCODE"));
        queue.put("BRANCH_ID", params.get("LCODE"));
        queue.put("FILE_NAME", file.getAbsolutePath());
        queue.put("PROCESS_GROUP_ID", "0");
        queue.put("TRANS_REF_NO", genInfo == null ? null : genInfo.get("AHD_TRAN_ID"));
        queue.put("SEND_PENDING", "false");
        new FileTransactionUtil().putOutbound(queue);
        logger.log(Level.INFO, "Outbound " + masterId + " written to " + file);
    }
}
