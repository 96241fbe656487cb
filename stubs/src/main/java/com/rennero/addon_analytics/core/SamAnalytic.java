/* STAND-IN: for the add-on analytics library (com.rennero.addon_analytics.core).
 * doUpdate posts the product's usage figures (logins and distinct users from
 * WEBREPORTER_LOGIN_INFO) to SAM through SAMSyncUtil.postToSam, purpose "analytics". */
package com.rennero.addon_analytics.core;

import com.rennero.common.license.sync.util.SAMSyncUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.ResultSet;

import org.json.JSONObject;

public class SamAnalytic {

    public static void doUpdate(String product) throws Exception {
        JSONObject json = new JSONObject();
        json.put("purpose", "analytics");
        json.put("product", product);
        ResultSet rs = DatabaseUtil.getResultSet("select count(*) as LOGIN_COUNT, count(distinct LOGIN_ID) as USER_COUNT, max(LOGIN_TIME) as LAST_LOGIN from WEBREPORTER_LOGIN_INFO");
        try {
            if (rs.next()) {
                json.put("loginCount", rs.getInt("LOGIN_COUNT"));
                json.put("userCount", rs.getInt("USER_COUNT"));
                json.put("lastLogin", String.valueOf(rs.getString("LAST_LOGIN")));
            }
        } finally {
            DatabaseUtil.closeResultSet(rs);
        }
        SAMSyncUtil.postToSam(json);
    }
}
