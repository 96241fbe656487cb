/* STAND-IN: for the add-on analytics library (com.rennero.addon_analytics.core).
 * doUpdate posts the product's usage figures (logins and distinct users from
 * WEBREPORTER_LOGIN_INFO, with the shop's customer id and order number) to SAM at
 * SAM_URL + /service/handle_json_request.php, purpose "analytics". */
package com.rennero.addon_analytics.core;

import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class SamAnalytic {

    private static final Logger logger = Logger.getLogger("SamAnalytic.class");

    public static void doUpdate(String product) throws Exception {
        String samUrl = DatabaseUtil.getProjectProperty("SAM_URL");
        if (samUrl == null || samUrl.trim().isEmpty()) {
            throw new Exception("SAM_URL is not configured");
        }
        JSONObject json = new JSONObject();
        json.put("purpose", "analytics");
        json.put("product", product);
        ResultSet rs = DatabaseUtil.getResultSet("select MSM_CUSTOMERID, MSM_RAD_LIC_NO from med_shop_mast");
        try {
            if (rs.next()) {
                json.put("customerId", rs.getString("MSM_CUSTOMERID"));
                json.put("orderNo", rs.getString("MSM_RAD_LIC_NO"));
            }
        } finally {
            DatabaseUtil.closeResultSet(rs);
        }
        rs = DatabaseUtil.getResultSet("select count(*) as LOGIN_COUNT, count(distinct LOGIN_ID) as USER_COUNT, max(LOGIN_TIME) as LAST_LOGIN from WEBREPORTER_LOGIN_INFO");
        try {
            if (rs.next()) {
                json.put("loginCount", rs.getInt("LOGIN_COUNT"));
                json.put("userCount", rs.getInt("USER_COUNT"));
                json.put("lastLogin", String.valueOf(rs.getString("LAST_LOGIN")));
            }
        } finally {
            DatabaseUtil.closeResultSet(rs);
        }
        String url = samUrl + "/service/handle_json_request.php";
        logger.log(Level.INFO, "[analytics] posting to " + url + " : " + json);
        Response response = ClientBuilder.newClient().target(url).request()
                .post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON_TYPE));
        String body = response.readEntity(String.class);
        logger.log(Level.INFO, "[analytics] SAM response " + response.getStatus() + " : " + body);
        if (response.getStatus() != 200) {
            throw new Exception("SAM answered " + response.getStatus() + " : " + body);
        }
    }
}
