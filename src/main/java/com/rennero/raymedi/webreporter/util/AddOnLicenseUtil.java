package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.pojo.AddOnProductInfo;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Add-on licences of this shop, read from med_addon_lic_mast.
 * <p>
 * A licence row holds its expiry date and its licence data Blowfish encrypted. The
 * licence data must decrypt to the combination of the shop identity (see PostToSam),
 * the add-on code, the add-on order number, the expiry date and the number of users
 * of the row; only then, with status YES and the expiry date not passed, is the
 * add-on active.
 */
public class AddOnLicenseUtil {

    private static final Logger logger = Logger.getLogger("AddOnLicenseUtil.class");

    /** Key of the encrypted licence columns, the same as AuthDao uses for addon_exp_date. */
    private static final String LICENSE_KEY = "1c363e82e2db9a14a556e4258e9ebe62";

    public static boolean isLicenseInitialized = false;
    public static String licenseErrormessage = null;

    private static Map<String, AddOnProductInfo> addOnLicenses = new LinkedHashMap<String, AddOnProductInfo>();

    /**
     * (Re)reads every add-on licence of med_addon_lic_mast and checks it. The licence is
     * initialized only when at least one add-on licence is active.
     */
    public static synchronized void initLicense() throws Exception {
        Map<String, AddOnProductInfo> licenses = new LinkedHashMap<String, AddOnProductInfo>();
        Connection conn = null;
        ResultSet rs = null;
        try {
            PostToSam shop = new PostToSam();
            shop.shopMastDtl();
            String identity = shop.getIdentity();
            boolean anyActive = false;

            conn = ConnectionUtil.getConnection();
            rs = DatabaseUtil.getResultSet(conn, "select ADDON_PROD_CODE, ADDON_PRODUCT_NAME, ADDON_STATUS, ADDON_EXP_DATE, "
                    + "ADDON_LIC_TYPE, ADDON_NO_OF_USERS, ADDON_AUTH_TYPE, ADDON_AUTH_METHOD, ADDON_ORDER_NO, "
                    + "ADDON_BASE_ORDER_NO, ADDON_LIC_DATA from med_addon_lic_mast");
            while (rs.next()) {
                AddOnProductInfo info = new AddOnProductInfo();
                String code = rs.getString("ADDON_PROD_CODE").trim();
                info.setAddOnCode(code);
                info.setAddOnName(rs.getString("ADDON_PRODUCT_NAME"));
                info.setLicenseType(rs.getString("ADDON_LIC_TYPE"));
                String users = rs.getString("ADDON_NO_OF_USERS");
                info.setNoOfUsers(users == null || users.trim().isEmpty() ? "0" : users.trim());
                info.setAuthType(rs.getString("ADDON_AUTH_TYPE"));
                info.setAuthMethod(rs.getString("ADDON_AUTH_METHOD"));
                info.setAddOnProductOrderNo(rs.getString("ADDON_ORDER_NO"));
                info.setBaseProductOrderNo(rs.getString("ADDON_BASE_ORDER_NO"));
                info.setEncryptedData(rs.getString("ADDON_LIC_DATA"));
                info.setExpiryDate(decrypt(rs.getString("ADDON_EXP_DATE")));
                info.setCombinationKey(identity + "|" + code + "|" + info.getAddOnProductOrderNo() + "|"
                        + info.getExpiryDate() + "|" + info.getNoOfUsers());

                boolean statusYes = "YES".equalsIgnoreCase(rs.getString("ADDON_STATUS"));
                String licenseData = decrypt(info.getEncryptedData());
                if (!statusYes) {
                    info.setIsActive(false);
                    info.setLicenseStatusDesc("License is not active for " + info.getAddOnName());
                } else if (info.getExpiryDate() == null || licenseData == null || !licenseData.equals(info.getCombinationKey())) {
                    info.setIsActive(false);
                    info.setLicenseStatusDesc("License details are invalid for " + info.getAddOnName());
                } else {
                    info.setIsActive(true);
                    info.setLicenseStatusDesc("License is active");
                }
                anyActive = anyActive || info.getIsActive();
                licenses.put(code, info);
            }
            addOnLicenses = licenses;
            isLicenseInitialized = anyActive;
            licenseErrormessage = anyActive ? null : "No active add-on license found";
            logger.log(Level.INFO, "Add-on licenses read: " + licenses.keySet());
        } catch (Exception e) {
            addOnLicenses = licenses;
            isLicenseInitialized = false;
            licenseErrormessage = "License initialization failed: " + e.getMessage();
            logger.log(Level.SEVERE, "Exception while initializing add-on licenses", e);
            throw e;
        } finally {
            if (rs != null) {
                DatabaseUtil.closeStatement(rs);
            }
            if (conn != null) {
                DatabaseUtil.closeConnection(conn);
            }
        }
    }

    private static String decrypt(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return BlowFishUtil.decryptString(value.trim(), LICENSE_KEY);
        } catch (Exception e) {
            logger.log(Level.INFO, "License value cannot be decrypted", e);
            return null;
        }
    }

    /**
     * Brings the add-on settings in line with the licences: the long lived tokens
     * (llt_auth_master) of add-ons that are no longer active are revoked.
     */
    public static synchronized void updateAddonConfig() throws Exception {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = ConnectionUtil.getConnection();
            ps = conn.prepareStatement("delete from llt_auth_master where product_code = ? and status = 'A'");
            for (AddOnProductInfo info : addOnLicenses.values()) {
                if (getAddOnProductInfo(info.getAddOnCode()).getIsActive()) {
                    continue;
                }
                ps.setString(1, info.getAddOnCode());
                int rows = ps.executeUpdate();
                if (rows > 0) {
                    logger.log(Level.INFO, "Revoked " + rows + " long lived tokens of add-on " + info.getAddOnCode()
                            + " :: " + info.getLicenseStatusDesc());
                }
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                DatabaseUtil.closeConnection(conn);
            }
        }
    }

    /**
     * The licence of the add-on (skew code), null when the shop has none. A licence whose
     * expiry date has passed is returned inactive.
     */
    public static AddOnProductInfo getAddOnProductInfo(String skewCode) {
        if (skewCode == null) {
            return null;
        }
        AddOnProductInfo info = addOnLicenses.get(skewCode.trim());
        if (info != null && info.getIsActive()) {
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            if (today.compareTo(info.getExpiryDate()) > 0) {
                info.setIsActive(false);
                info.setLicenseStatusDesc("License expired on " + info.getExpiryDate());
            }
        }
        return info;
    }

    /**
     * Checks the add-on licence of an app request (header Requested-With names the add-on;
     * sales order requests are add-on 805). Answers the request with an error and
     * returns false when the add-on is not licensed; requests of no add-on pass.
     */
    public static boolean applyLicenseFilter(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String skewCode = request.getHeader("Requested-With");
        String url = request.getRequestURI();
        if (url != null && (url.indexOf("WebReporter/salesorder") > 0 || url.indexOf("webOrderUpload") > 0)) {
            skewCode = "805";
        }
        if (skewCode == null || skewCode.trim().isEmpty()) {
            return true;
        }
        if (!isLicenseInitialized) {
            try {
                initLicense();
            } catch (Exception e) {
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, licenseErrormessage);
                return false;
            }
        }
        AddOnProductInfo info = getAddOnProductInfo(skewCode);
        if (info == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "License not available for the add-on " + skewCode);
            return false;
        }
        if (!info.getIsActive()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, info.getLicenseStatusDesc());
            return false;
        }
        return true;
    }

    /**
     * Whether the request comes from the shop's own premises: this machine or a private
     * (site or link local) network address.
     */
    public static boolean isRequestedFromLocal(HttpServletRequest request) {
        String remoteAddr = request.getRemoteAddr();
        if (remoteAddr == null || !remoteAddr.matches("[0-9a-fA-F:.%\\[\\]]+")) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(remoteAddr);
            return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
        } catch (Exception e) {
            logger.log(Level.INFO, "Cannot read the remote address " + remoteAddr, e);
            return false;
        }
    }
}
