/* STAND-IN: the NetTrade communication framework's CmnlUtil (vendor library that cannot be
 * had): the peer-group settings of this node and its registration at the peer-group DNS,
 * the contact defaults of the branches it talks to (comm_party_detail), the communication
 * trigger and the NetTrade notifications. The DNS is reached at http://PEER_GROUP_SITE. */
package com.rennero.common.fw.comm.util;

import com.rennero.common.fw.comm.communication.FileDownload;
import com.rennero.common.fw.comm.communication.FileTransactionUtil;
import com.rennero.raymedi.common.nettrade.NetTradeUtil;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class CmnlUtil {

    private static final Logger logger = Logger.getLogger("CmnlUtil.class");
    private static final String COMM_TRIGGER_NAME = "COMM_TRIGGER";
    private static final String COMM_TRIGGER_GROUP = "TRG_COMM_TRIGGER";

    /** host:port of the peer-group DNS. */
    public static String PEER_GROUP_SITE = null;
    /** The port this node registers at the peer-group DNS. */
    public static int PEER_GROUP_PORT = 0;
    /** The path of the registration at the peer-group DNS. */
    public static String PEER_REG_CONTEXT = "/PeerGroupDNS/RegisterIP";
    public static String PROXY_HOST = null;
    public static String PROXY_PORT = null;
    /** Connect timeout of the HTTP calls, in seconds. */
    public static int CONNECT_TIMEOUT = 30;
    /** This node's name at the peer-group DNS (its licence number) and its customer id. */
    public static String PEER_LIC_NO = null;
    public static String PEER_PHONE_NO = null;
    /** Where received files are put (the Import folder) and where outbound files are written. */
    public static String INBOUND_DIR = null;
    public static String OUTBOUND_DIR = null;

    private static final Map<String, ContactDefaults> contacts = new HashMap<String, ContactDefaults>();

    /** Registers this node (PEER_LIC_NO, PEER_PHONE_NO, PEER_GROUP_PORT) at the peer-group DNS; its answer. */
    public static String registerIP() {
        String url = "http://" + PEER_GROUP_SITE + PEER_REG_CONTEXT + "?licNo=" + encode(PEER_LIC_NO)
                + "&phoneNo=" + encode(PEER_PHONE_NO) + "&port=" + PEER_GROUP_PORT;
        try {
            String resp = readText(openConnection(url));
            logger.log(Level.INFO, "IP registration : " + resp);
            return resp;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "IP registration failed : " + url, e);
            return "IP registration failed : " + e.getMessage();
        }
    }

    /** The contact defaults of the contact, read once from comm_party_detail; null for an unknown contact. */
    public static ContactDefaults getContactDefault(String contactId, String companyCode) {
        synchronized (contacts) {
            String key = contactId + "/" + companyCode;
            ContactDefaults cd = contacts.get(key);
            if (cd == null) {
                cd = loadContact(contactId, companyCode);
                if (cd != null) {
                    contacts.put(key, cd);
                }
            }
            return cd;
        }
    }

    /** Reads the contact defaults of the contact again; false when the contact is unknown. */
    public static boolean resetContactDefault(String contactId, String companyCode) {
        ContactDefaults cd = loadContact(contactId, companyCode);
        synchronized (contacts) {
            if (cd == null) {
                contacts.remove(contactId + "/" + companyCode);
                return false;
            }
            contacts.put(contactId + "/" + companyCode, cd);
            return true;
        }
    }

    private static ContactDefaults loadContact(String contactId, String companyCode) {
        String qry = "select isnull(a.cpd_ip_addr,'') ip, isnull(a.cpd_port,0) port, isnull(a.ctm_type_id,2) commType,"
                + " isnull(a.cpd_is_static,0) isStatic, f.nt_lic from comm_party_detail a left join ftp_settings f"
                + " on f.code=a.cpd_contact_id and replace(f.company_code,'C','')=a.cpd_company_code"
                + " where a.cpd_contact_id=? and a.cpd_company_code=? and a.cpgm_process_group_id=0";
        try (Connection con = ConnectionUtil.getConnection(); PreparedStatement ps = con.prepareStatement(qry)) {
            ps.setString(1, contactId);
            ps.setString(2, companyCode);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    logger.log(Level.INFO, "No contact " + contactId + "/" + companyCode + " in comm_party_detail");
                    return null;
                }
                ContactDefaults cd = new ContactDefaults();
                cd.ipAddress = rs.getString("ip");
                cd.port = rs.getInt("port");
                cd.commType = rs.getInt("commType");
                cd.isStatic = rs.getInt("isStatic") == 1;
                cd.licNo = rs.getString("nt_lic");
                return cd;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read contact " + contactId + "/" + companyCode, e);
            return null;
        }
    }

    /**
     * Asks the peer-group DNS where the contact (by its licence number) is now, stores the
     * address in comm_party_detail and the contact defaults; the contact's URL, null when unknown.
     */
    public String getDynamicURL(Connection con, ContactDefaults cd, String contactId, String companyCode, String processGroupId) {
        if (cd == null || cd.licNo == null || cd.licNo.trim().isEmpty()) {
            logger.log(Level.WARNING, "No peer-group name (ftp_settings.nt_lic) for contact " + contactId + "/" + companyCode);
            return null;
        }
        try {
            String answer = readText(openConnection("http://" + PEER_GROUP_SITE + "/PeerGroupDNS/GetIP?licNo=" + encode(cd.licNo.trim()))).trim();
            int colon = answer.lastIndexOf(':');
            String ip = answer.substring(0, colon);
            int port = Integer.parseInt(answer.substring(colon + 1));
            try (PreparedStatement ps = con.prepareStatement("update comm_party_detail set cpd_ip_addr=?, cpd_port=?"
                    + " where cpd_contact_id=? and cpd_company_code=? and cpgm_process_group_id=?")) {
                ps.setString(1, ip);
                ps.setInt(2, port);
                ps.setString(3, contactId);
                ps.setString(4, companyCode);
                ps.setString(5, processGroupId);
                ps.executeUpdate();
            }
            cd.ipAddress = ip;
            cd.port = port;
            logger.log(Level.INFO, "Dynamic URL of " + contactId + "/" + companyCode + " : " + cd.getURL());
            return cd.getURL();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot get the dynamic URL of " + contactId + "/" + companyCode, e);
            return null;
        }
    }

    /** Runs the communication (send the pending files, download the new ones) through the scheduler, now. */
    public static void resetCommunicationTrigger() {
        try {
            CommonSchedulerUtil.scheduleJob(
                    CommonSchedulerUtil.createJobDetail(COMM_TRIGGER_NAME, COMM_TRIGGER_GROUP, CommunicationJob.class),
                    CommonSchedulerUtil.createSimpleTrigger(COMM_TRIGGER_NAME, COMM_TRIGGER_GROUP, new Date()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot reset the communication trigger", e);
        }
    }

    public static class CommunicationJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            new FileTransactionUtil().sendPendingFiles();
            StringWriter sw = new StringWriter();
            FileDownload.download(new PrintWriter(sw, true));
            logger.log(Level.INFO, "Communication run : " + sw);
        }
    }

    public static boolean isProxyEnabled() {
        return PROXY_HOST != null && PROXY_HOST.trim().length() > 0 && PROXY_PORT != null && PROXY_PORT.trim().length() > 0;
    }

    /** This node's licence number and customer id, from the shop master. */
    public static void setPeerGroupIdentity() {
        try (ResultSet rs = DatabaseUtil.getResultSet("select top 1 msm_rad_lic_no, msm_customerid from med_shop_mast")) {
            if (rs.next()) {
                PEER_LIC_NO = rs.getString("msm_rad_lic_no");
                PEER_PHONE_NO = rs.getString("msm_customerid");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read the peer-group identity", e);
        }
    }

    /** The inbound folder is NetTrade's Import folder; outbound files go to Export beside it. */
    public static void setDirectoryInfo() {
        File imp = new File(NetTradeUtil.getImpFileName());
        File exp = new File(imp.getAbsoluteFile().getParentFile(), "Export");
        imp.mkdirs();
        exp.mkdirs();
        INBOUND_DIR = imp.getAbsolutePath();
        OUTBOUND_DIR = exp.getAbsolutePath();
    }

    public static void printDetails() {
        logger.log(Level.INFO, "PEER GROUP SITE : " + PEER_GROUP_SITE + PEER_REG_CONTEXT);
        logger.log(Level.INFO, "PEER GROUP PORT : " + PEER_GROUP_PORT);
        logger.log(Level.INFO, "PEER LICENCE NO : " + PEER_LIC_NO + ", CUSTOMER ID : " + PEER_PHONE_NO);
        logger.log(Level.INFO, "PROXY : " + (isProxyEnabled() ? PROXY_HOST + ":" + PROXY_PORT : "none"));
        logger.log(Level.INFO, "CONNECT TIMEOUT (s) : " + CONNECT_TIMEOUT);
        logger.log(Level.INFO, "INBOUND DIR : " + INBOUND_DIR + ", OUTBOUND DIR : " + OUTBOUND_DIR);
    }

    /** A notification for NetTrade, "ds=T~#~message[~#~other info]" (T: I information, E error); logged. */
    public void notifyNetTrade(String message) {
        String[] parts = message.split("~#~");
        Level level = parts[0].endsWith("E") ? Level.SEVERE : Level.INFO;
        logger.log(level, "NetTrade notification : " + (parts.length > 1 ? parts[1] : message)
                + (parts.length > 2 ? " (" + parts[2] + ")" : ""));
    }

    /** A connection to the URL, through the proxy when one is set, with the connect timeout. */
    public static HttpURLConnection openConnection(String url) throws IOException {
        URL u = new URL(url);
        HttpURLConnection con = (HttpURLConnection) (isProxyEnabled()
                ? u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(PROXY_HOST.trim(), Integer.parseInt(PROXY_PORT.trim()))))
                : u.openConnection());
        con.setConnectTimeout(CONNECT_TIMEOUT * 1000);
        return con;
    }

    /** The body of the answer (UTF-8); an IOException naming the status when it is not 200. */
    public static String readText(HttpURLConnection con) throws IOException {
        int code = con.getResponseCode();
        String text = body(con, code);
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + (text.isEmpty() ? "" : " : " + text.trim()));
        }
        return text;
    }

    /** The body of the answer with this status code (UTF-8), the error body from 400 on. */
    public static String body(HttpURLConnection con, int code) throws IOException {
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        if (in == null) {
            return "";
        }
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
