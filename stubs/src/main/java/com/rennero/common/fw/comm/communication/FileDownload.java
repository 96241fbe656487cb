/* STAND-IN: the NetTrade communication framework's FileDownload (vendor library that cannot be
 * had): fetches the files waiting for this outlet (its MYCUSTCODE) at each registered HQ's
 * file exchange (<contact URL>/RayMedi_HQ/comm/list and download) into the inbound folder and
 * registers them in comm_recv_trans, pending import ('P'); a configuration file (.cfg) is
 * registered as completed ('C'). */
package com.rennero.common.fw.comm.communication;

import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.common.fw.comm.util.ContactDefaults;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileDownload {

    private static final Logger logger = Logger.getLogger("FileDownload.class");

    public static void download(PrintWriter out) {
        if (CmnlUtil.INBOUND_DIR == null) {
            CmnlUtil.setDirectoryInfo();
        }
        try (ResultSet rs = DatabaseUtil.getResultSet("select code, company_code, mycustcode from ftp_settings"
                + " where ptype in ('H','SC') and reg_status='R'"); Connection con = ConnectionUtil.getConnection()) {
            int count = 0;
            while (rs.next()) {
                String contactId = rs.getString("code");
                String companyCode = rs.getString("company_code").replace("C", "");
                String box = URLEncoder.encode(rs.getString("mycustcode"), "UTF-8");
                ContactDefaults cd = CmnlUtil.getContactDefault(contactId, companyCode);
                if (cd == null) {
                    out.println("Unknown contact " + contactId + "/" + companyCode);
                    continue;
                }
                if (cd.commType != 2 || !cd.isStatic) {
                    new CmnlUtil().getDynamicURL(con, cd, contactId, companyCode, "0");
                }
                String base = cd.getURL() + "/RayMedi_HQ/comm/";
                String list = CmnlUtil.readText(CmnlUtil.openConnection(base + "list?box=" + box));
                for (String name : list.split("\n")) {
                    name = name.trim();
                    if (name.isEmpty()) {
                        continue;
                    }
                    HttpURLConnection http = CmnlUtil.openConnection(base + "download?box=" + box + "&fileName=" + URLEncoder.encode(name, "UTF-8"));
                    if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CmnlUtil.readText(http);
                    }
                    File f = new File(CmnlUtil.INBOUND_DIR, new File(name).getName());
                    try (InputStream in = http.getInputStream()) {
                        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    register(con, f, contactId, companyCode);
                    out.println("Downloaded " + f.getName() + " from " + contactId);
                    count++;
                }
            }
            out.println(count + " file(s) downloaded");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "File download failed", e);
            out.println("Download failed : " + e.getMessage());
        }
    }

    private static void register(Connection con, File f, String contactId, String companyCode) throws Exception {
        boolean config = f.getName().toLowerCase().endsWith(".cfg");
        try (PreparedStatement ps = con.prepareStatement("insert into comm_recv_trans (crt_filename, crt_f_name, crt_contact_id,"
                + " crt_company_code, crt_status, cpgm_process_group_id, crt_remark) values (?,?,?,?,?,0,?)")) {
            ps.setString(1, f.getAbsolutePath());
            ps.setString(2, f.getName());
            ps.setString(3, contactId);
            ps.setString(4, companyCode);
            ps.setString(5, config ? "C" : "P");
            ps.setString(6, config ? "Configuration received" : "Downloaded");
            ps.executeUpdate();
        }
    }
}
