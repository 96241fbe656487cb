/* STAND-IN: for the vendor's catalogue API client (com.rennero.common.itemnorm.mig.util).
 * DownloadService asks the catalogue API (project property CATALOG_API_URL) for the
 * catalogue changed since the newest local version:
 *   GET <CATALOG_API_URL>/catalog?fromVersion=<n>
 *   -> {"version": m, "items": [{"itemCode", "itemName", "hsnCode", "gstTaxRate"}, ...]}
 * and stores it in CATALOG_ITEM_MAST, CATALOG_VERSION_MAST and CATALOG_VER_HISTORY.
 * It answers a status text: "... already ..." when there is nothing to import, one with
 * "Error" / "Exception" when the download failed. */
package com.rennero.common.itemnorm.mig.util;

import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class-wide flag, set and cleared under the class lock, makes an overlapping call return the
 * 'already in progress' text. Each item is deleted by code and reinserted with the answered
 * version. The version row and a from/to history row follow, all in one transaction that is rolled
 * back on any exception, with auto-commit restored afterwards. With local version 5 and an answer
 * of 7 carrying 3 items, 3 rows get version 7 and the history records 5 to 7.
 */
public class CatalogApiUtil {

    private static final Logger logger = Logger.getLogger("CatalogApiUtil.class");

    private static boolean downloading = false;

    public static String DownloadService(Connection connection) {
        synchronized (CatalogApiUtil.class) {
            if (downloading) {
                return "CATDW: Catalog download already in progress";
            }
            downloading = true;
        }
        try {
            return download(connection);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CATDW: catalogue download failed", e);
            return "CATDW: Exception while downloading catalog : " + e.getMessage();
        } finally {
            synchronized (CatalogApiUtil.class) {
                downloading = false;
            }
        }
    }

    private static String download(Connection connection) throws Exception {
        String apiUrl = DatabaseUtil.getString(connection, "select PROP_VALUE from PROJECT_PROPERTIES where PROP_NAME = 'CATALOG_API_URL'");
        if (apiUrl == null || apiUrl.trim().isEmpty()) {
            return "CATDW: Error : CATALOG_API_URL is not configured";
        }
        String local = DatabaseUtil.getString(connection, "SELECT MAX(CVM_VERSION_NO) FROM CATALOG_VERSION_MAST");
        int localVersion = local == null ? 0 : Integer.parseInt(local.trim());

        HttpURLConnection http = (HttpURLConnection) new URL(apiUrl.trim() + "/catalog?fromVersion=" + localVersion).openConnection();
        http.setConnectTimeout(20 * 1000);
        http.setReadTimeout(120 * 1000);
        int code = http.getResponseCode();
        String body = CmnlUtil.body(http, code);
        http.disconnect();
        if (code != 200) {
            return "CATDW: Error from catalog API : " + code + " " + body;
        }
        JSONObject catalog = new JSONObject(body);
        int version = catalog.getInt("version");
        JSONArray items = catalog.getJSONArray("items");
        if (version <= localVersion) {
            return "CATDW: Catalog already up to date, version " + localVersion;
        }

        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            PreparedStatement delete = connection.prepareStatement("delete from CATALOG_ITEM_MAST where CIM_ITEM_CODE = ?");
            PreparedStatement insert = connection.prepareStatement("insert into CATALOG_ITEM_MAST "
                    + "(CIM_ITEM_CODE, CIM_ITEM_NAME, CIM_HSN_CODE, CIM_GST_TAX_RATE, CIM_VERSION_NO) values (?,?,?,?,?)");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String itemCode = item.get("itemCode").toString();
                delete.setString(1, itemCode);
                delete.executeUpdate();
                insert.setString(1, itemCode);
                insert.setString(2, item.optString("itemName", null));
                insert.setString(3, item.optString("hsnCode", null));
                insert.setDouble(4, item.optDouble("gstTaxRate", 0));
                insert.setInt(5, version);
                insert.executeUpdate();
            }
            delete.close();
            insert.close();
            PreparedStatement ver = connection.prepareStatement("insert into CATALOG_VERSION_MAST "
                    + "(CVM_VERSION_NO, CVM_CREATED_DT) values (?,CURRENT_TIMESTAMP)");
            ver.setInt(1, version);
            ver.executeUpdate();
            ver.close();
            PreparedStatement hist = connection.prepareStatement("insert into CATALOG_VER_HISTORY "
                    + "(CVH_FROM_VER, CVH_TO_VER, CVH_UPDATED_DT) values (?,?,CURRENT_TIMESTAMP)");
            hist.setString(1, String.valueOf(localVersion));
            hist.setString(2, String.valueOf(version));
            hist.executeUpdate();
            hist.close();
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(autoCommit);
        }
        return "CATDW: Catalog downloaded, version " + version + ", " + items.length() + " item(s)";
    }
}
