package com.rennero.raymedi.webreporter.util;

import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.WebUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.webservice.dao.PeergroupDao;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * WebReporter helpers: versions, POS compatibility, company and user details of the session,
 * the HSN mapping menu and the peer group IP registration.
 */
public class WebReporterUtil {

    private static final Logger logger = Logger.getLogger("WebReporterUtil.class");

    private static final String RESOURCES = "/com/rennero/raymedi/webreporter/resources/ApplicationResources.properties";

    /** Result of the last POS compatibility check. */
    public static String compatibility = "";

    /** The DE generation ("5" or "6") of a DE base product, empty for other base products. */
    public static String de5or6 = "";

    private static Properties resources;

    private static synchronized Properties getResources() {
        if (resources == null) {
            Properties prop = new Properties();
            try (InputStream in = WebReporterUtil.class.getResourceAsStream(RESOURCES)) {
                if (in != null) {
                    prop.load(in);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while reading " + RESOURCES, e);
            }
            resources = prop;
        }
        return resources;
    }

    /**
     * The WebReporter version (build.version of ApplicationResources.properties), 0 when unknown.
     */
    public static float getWebReporterVersionNumber() {
        try {
            return Float.parseFloat(getResources().getProperty("build.version").trim());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WebReporter build.version is not readable", e);
            return 0;
        }
    }

    /**
     * The base product version (project property BASE_PRODUCT_VERSION, major.minor), 0 when unknown.
     */
    public static double getCurrentBaseProductVersion() {
        try {
            String version = DatabaseUtil.getString("select PROP_VALUE from " + TunnelingProperties.getDbPrefix() + "PROJECT_PROPERTIES where PROP_NAME = 'BASE_PRODUCT_VERSION'");
            if (version != null) {
                Matcher m = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)").matcher(version);
                if (m.find()) {
                    return Double.parseDouble(m.group(1));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the base product version", e);
        }
        return 0;
    }

    /**
     * Compares the base product version with the minimum this WebReporter needs
     * (pos.min.version.BASEPRODUCT of ApplicationResources.properties) and sets compatibility
     * and, for DE, de5or6.
     */
    public static void checkPOSCompatibility() throws Exception {
        String baseProduct = InitWebReporterServlet.base_product;
        double baseVersion = getCurrentBaseProductVersion();
        float wrVersion = getWebReporterVersionNumber();
        if ("DE".equalsIgnoreCase(baseProduct) && baseVersion > 0) {
            de5or6 = baseVersion >= 6 ? "6" : "5";
        }
        String minVersion = baseProduct == null ? null : getResources().getProperty("pos.min.version." + baseProduct.toUpperCase());
        String versions = "WebReporter " + wrVersion + " on " + baseProduct + " " + baseVersion;
        if (baseVersion <= 0 || minVersion == null || minVersion.trim().isEmpty()) {
            compatibility = "Unknown: " + versions + " (base product version or its minimum is not known)";
        } else if (baseVersion >= Double.parseDouble(minVersion.trim())) {
            compatibility = "Compatible: " + versions + ", minimum " + minVersion.trim();
        } else {
            compatibility = "Not compatible: " + versions + " is below the minimum " + minVersion.trim();
        }
    }

    /**
     * Enables the 'HSN Mapping' menu (wr_menu_master) once catalogue items are mapped
     * to the local items (catalog_local_item_map).
     */
    public static void enableHSNMenuMapping() throws Exception {
        String mapped = DatabaseUtil.getString("select count(1) from catalog_local_item_map");
        if (mapped != null && Integer.parseInt(mapped.trim()) > 0) {
            int rows = DatabaseUtil.executeQuery("update " + TunnelingProperties.getDbPrefix() + "wr_menu_master set WMM_SCREEN_ENABLED = 1 "
                    + "where WMM_MENU_NAME = 'HSN Mapping' and isnull(WMM_SCREEN_ENABLED, 0) <> 1");
            logger.log(Level.INFO, "HSN mapping menu enabled, rows updated: " + rows);
        } else {
            logger.log(Level.INFO, "No catalogue items mapped, HSN mapping menu left as it is");
        }
    }

    /**
     * Registers this server's IP with the peer group DNS, after reading the peer group
     * licence and phone number when they are not known yet.
     */
    public static String doRegisterIP() throws Exception {
        if (CmnlUtil.PEER_LIC_NO == null || CmnlUtil.PEER_PHONE_NO == null) {
            PeergroupDao.updatePeerGroupProperties();
        }
        return CmnlUtil.registerIP();
    }

    /**
     * The login id of the first active user in the admin role (role id 1).
     */
    public static String getAdminUserLoginId() throws Exception {
        return DatabaseUtil.getString("select top 1 REM_EMP_USERID from " + TunnelingProperties.getDbPrefix() + "RSM_EMPLOYEE_MASTER "
                + "where REM_ROLE_ID = 1 and REM_ACTIVE = 'A' order by REM_EMP_ID");
    }

    /**
     * Whether the login belongs to a customer (a CUSTOMERLIST login) of the database dsName.
     */
    public static boolean isCustomerLogin(String userName, String dsName) {
        if (userName == null) {
            return false;
        }
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionUtil.getConnection(dsName);
            ps = conn.prepareStatement("select count(1) from CUSTOMERLIST where LOGIN_ID = ?");
            ps.setString(1, userName);
            rs = ps.executeQuery();
            return rs.next() && rs.getInt(1) > 0;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking the customer login", e);
            return false;
        } finally {
            try {
                if (rs != null) rs.close();
                if (ps != null) ps.close();
                if (conn != null) conn.close();
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while closing db entity", e);
            }
        }
    }

    /**
     * Puts the default company in a session that has no company yet (WebUtil.defaultCompanyProcess),
     * then the company name and address.
     */
    public static void defaultCompanyProcess(HttpServletRequest request) {
        HttpSession session = request.getSession();
        if (session.getAttribute("companyTRcode") == null) {
            WebUtil.defaultCompanyProcess(request);
        }
        try {
            setCompanyNameAndAddress(session);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while setting the company address", e);
        }
    }

    /** Sets the company of the session and its database: see WebUtil.setDsNameToSession. */
    public static void setDsNameToSession(HttpSession session, String companyTRcode) {
        WebUtil.setDsNameToSession(session, companyTRcode);
    }

    /**
     * Sets COMPANY_ADDRESS (and COMPANY_NAME when the session has none) from Companymast,
     * for the session's company or else the project property DEFAULT_COMPANY_CODE.
     */
    public static void setCompanyNameAndAddress(HttpSession session) throws Exception {
        String trCode = (String) session.getAttribute("companyTRcode");
        String cmpCode;
        if (trCode != null && trCode.length() > 9) {
            cmpCode = trCode.substring(0, trCode.length() - 9);
        } else {
            cmpCode = DatabaseUtil.getString("select PROP_VALUE from PROJECT_PROPERTIES where PROP_NAME = 'DEFAULT_COMPANY_CODE'");
        }
        String query = "select CNAME, STREET, ADDRESS, PLACE from " + TunnelingProperties.getDbPrefix() + "Companymast";
        if (cmpCode != null && !cmpCode.trim().isEmpty()) {
            query += " where UPPER(CMPCODE) = UPPER('" + ConnectionUtil.getEscapeString(cmpCode.trim()) + "')";
        }
        Connection conn = null;
        ResultSet rs = null;
        try {
            conn = ConnectionUtil.getConnection((String) session.getAttribute("dsname"));
            rs = DatabaseUtil.getResultSet(conn, query, 1);
            if (rs.next()) {
                if (session.getAttribute("COMPANY_NAME") == null) {
                    session.setAttribute("COMPANY_NAME", rs.getString("CNAME"));
                }
                StringBuilder address = new StringBuilder();
                for (String column : new String[] {"STREET", "ADDRESS", "PLACE"}) {
                    String part = rs.getString(column);
                    if (part != null && !part.trim().isEmpty()) {
                        if (address.length() > 0) {
                            address.append(", ");
                        }
                        address.append(part.trim());
                    }
                }
                session.setAttribute("COMPANY_ADDRESS", address.toString());
            }
        } finally {
            if (rs != null) {
                DatabaseUtil.closeStatement(rs);
            }
            if (conn != null) {
                DatabaseUtil.closeConnection(conn);
            }
        }
    }
}
