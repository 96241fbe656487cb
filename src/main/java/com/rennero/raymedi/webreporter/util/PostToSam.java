/*
 * Works out the shop's identity from med_shop_mast: the licence number joined with the decrypted
 * base product code, with dashes removed, plus its MD5. Both values are kept in instance fields
 * for the getters. postWRInstlnStatusToSAM reads SAM_URL, recomputes the identity on the caller's
 * connection and posts a JSON installation status to SAM. It throws unless SAM answers with
 * response code 200. The public shopMastDtl opens and closes its own connection, whereas the
 * posting method leaves the caller's connection open.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.DigestUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Posts WebReporter information to the SAM server (project property SAM_URL) and
 * works out the shop's identity that SAM knows it by: the licence number and the
 * base product code of MED_SHOP_MAST, and its MD5 (eIdentity).
 */
public class PostToSam {

    private static final Logger logger = Logger.getLogger("PostToSam.class");

    /** Key of the encrypted MSM_BASE_PRDCODE, the same as PostXMLConstruction uses. */
    private static final String PRODUCT_CODE_KEY = "BLOWFISH_KEY_PLACEHOLDER";

    /**
     * Both fields stay null until shopMastDtl has read a row. Later calls overwrite them but never
     * reset them.
     */
    private String identity;
    private String eIdentity;

    public String getIdentity() {
        return identity;
    }

    public String geteIdentity() {
        return eIdentity;
    }

    /**
     * Reads the shop's licence number and base product code and sets the identity.
     */
    public void shopMastDtl() throws Exception {
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            shopMastDtl(conn);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    private void shopMastDtl(Connection conn) throws Exception {
        Statement st = conn.createStatement();
        try {
            // The table name carries the prefix from TunnelingProperties.getDbPrefix, so the query
            // runs against that prefixed table.
            ResultSet rs = st.executeQuery("select msm_rad_lic_no as licNo, MSM_BASE_PRDCODE as prodcode from " + TunnelingProperties.getDbPrefix() + "med_shop_mast");
            // Each row overwrites identity and eIdentity, so with several shop rows the last one
            // read is kept.
            while (rs.next()) {
                String prodCode = BlowFishUtil.decryptString(rs.getString("prodcode"), PRODUCT_CODE_KEY);
                // For example, licence "AB-12" and product code "P-1" give identity "AB12P1", and
                // eIdentity is the MD5 of that string.
                identity = (rs.getString("licNo") + prodCode).replaceAll("-", "");
                eIdentity = DigestUtil.getMD5(identity);
            }
            rs.close();
        } finally {
            st.close();
        }
        // This check happens after the loop, so a fresh instance that read no rows fails here
        // instead of returning with a null identity.
        if (identity == null) {
            throw new Exception("No shop details in med_shop_mast");
        }
    }

    /**
     * Tells SAM which WebReporter version runs at this shop, on which base product.
     */
    public void postWRInstlnStatusToSAM(Connection conn) throws Exception {
        // A missing or blank SAM_URL is logged and the method returns normally, so callers cannot
        // tell that nothing was posted.
        String samUrl = DatabaseUtil.getString(conn, "select PROP_VALUE from PROJECT_PROPERTIES where PROP_NAME = 'SAM_URL'");
        if (samUrl == null || samUrl.trim().isEmpty()) {
            logger.log(Level.SEVERE, "SAM_URL is not configured, installation status not posted");
            return;
        }
        // The identity is recomputed on the same connection before building the JSON, and any
        // failure propagates to the caller.
        shopMastDtl(conn);

        JSONObject json = new JSONObject();
        json.put("purpose", "wrInstallationStatus");
        json.put("identity", identity);
        json.put("eIdentity", eIdentity);
        json.put("product", "WebReporter");
        // The versions are sent as strings. WebReporterUtil returns 0 when a version cannot be
        // read, so "0.0" can be sent.
        json.put("version", String.valueOf(WebReporterUtil.getWebReporterVersionNumber()));
        json.put("baseProduct", InitWebReporterServlet.base_product);
        json.put("baseProductVersion", String.valueOf(WebReporterUtil.getCurrentBaseProductVersion()));
        json.put("systemName", InetAddress.getLocalHost().getHostName());
        json.put("installStatus", "SUCCESS");
        json.put("statusDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        // The base URL is trimmed so that surrounding spaces in the property do not end up inside
        // the endpoint URL.
        String url = samUrl.trim() + "/service/handle_json_request.php";
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        logger.log(Level.INFO, "Posting WebReporter installation status to SAM :: " + url);
        Map<String, Object> response = HttpUtils.getResponse(url, headers, json.toString(), "POST");
        // A null response or a missing responseCode counts as a failure. Comparing through
        // toString accepts the code whether it is held as a number or as a string.
        Object code = response == null ? null : response.get("responseCode");
        if (code == null || !"200".equals(code.toString())) {
            throw new Exception("SAM did not accept the installation status: " + response);
        }
        // response is known to be non-null here, because the check above throws otherwise.
        logger.log(Level.INFO, "SAM response for the installation status :: " + response.get("response"));
    }
}
