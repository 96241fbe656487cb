/*
 * Combines the license records of several add-on codes into one JSON string with the keys
 * availability, description and noOfUsers. Each code is looked up through AddOnLicenseUtil, and
 * codes with no record are skipped.
 */
package com.rennero.raymedi.webreporter.webservice.dao;

import com.rennero.raymedi.webreporter.util.AddOnLicenseUtil;
import com.rennero.raymedi.webreporter.util.pojo.AddOnProductInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AddOnInfoDao {
    
    /***
     * Logger for this class.
     */
    private static final Logger logger = Logger.getLogger(
            "EcommerceLicServlet.class");
    
    /**
     * Availability is true if any found add-on is active. Users are summed over found add-ons, and
     * the description comes from the last one found. With no matches the result is false, the
     * default message and 0.
     */
    public static String processAddOnInfo(String[] addOnCodes){
        Boolean availability = false;
        int noOfUsers = 0;
        String description="Please get your API license activated through Base Product.";
        JSONObject jsonObject = new JSONObject();
        
        for (String addOnCode : addOnCodes) {
            AddOnProductInfo addOnProductInfo = AddOnLicenseUtil.getAddOnProductInfo(addOnCode);
            
            if (addOnProductInfo!=null){
                availability = availability || addOnProductInfo.getIsActive();
                description = addOnProductInfo.getLicenseStatusDesc();
                // NoOfUsers must be a numeric string; otherwise parseInt throws
                // NumberFormatException, which this method does not catch.
                noOfUsers+=Integer.parseInt(addOnProductInfo.getNoOfUsers());
            }
        }
    
        try {
            jsonObject.put("availability", availability);
            jsonObject.put("description", description);
            jsonObject.put("noOfUsers", noOfUsers);
        } catch (JSONException ex) {
            // On failure the partly filled object is still returned.
            logger.log(Level.SEVERE, "JSON Exception", ex);
        }
        
        return jsonObject.toString();
    }
}
