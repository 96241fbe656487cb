/*
 * Checks that the gateway install three levels up matches this installation and reports the result
 * as an exit code. main requires gft_gateway.exe (exit 1 if absent) and gft_gateway.ini (exit 2).
 * It then reads CUSTOMERID and the port at the end of SERVERPATH from the ini. These are compared
 * with the customer id from the database and the port from GatewayEnableCheck.getPortValue; either
 * mismatch exits with 2, and exit 0 means both matched.
 */
package com.rennero.raymedi.webreporter.util.postReqCheck;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class gatewayPropCheck {

    private static final Logger logger = Logger.getLogger("gatewayPropCheck.class");
    public static void main(String[] args) {
        int statuscode = 0;
        try{
            SetupConfig.connection_standalone = true;
            String gatewayId = null;
            Properties gatewayProperties = new Properties();
            String currentPath = new File("../../../gft_gateway/").getAbsolutePath();
            logger.info("Check File:::" + (new File (currentPath +"\\gft_gateway.ini").exists()));
            boolean gatewayIniFile = new File (currentPath +"\\gft_gateway.ini").exists();
            boolean gatewayApplicationFile = new File (currentPath +"\\gft_gateway.exe").exists();
            // The exe is checked first, so when both files are missing the exit code is 1.
            if(!gatewayApplicationFile) {
                statuscode = 1;
                throw new Exception("Cannot find gateway exe");
            }
            if(!gatewayIniFile) {
                statuscode = 2;
                throw new Exception("Cannot find gateway ini file");
            } else {
                gatewayProperties.load(new FileInputStream(currentPath + "/gft_gateway.ini"));
                gatewayId =  gatewayProperties.getProperty("CUSTOMERID");
                String portId = gatewayProperties.getProperty("SERVERPATH");
                int startIndex = portId.lastIndexOf(":")+1;
                String portValue = portId.substring(startIndex,gatewayProperties.getProperty("SERVERPATH").length());
                if(!checkCustId(gatewayId)) {
                    logger.info("Mismatched customer id:::::"+gatewayId);
                    statuscode = 2;
                    throw new Exception("Mismatched customer id");
                } else if(!checkPortValue(portValue)){
                    logger.info("Mismatched Port Number ::::"+portValue);
                    statuscode = 2;
                    throw new Exception("Mismatched Port number");
                }
            }
        }catch(Exception exception) {
           // An exception that set no code, such as a missing SERVERPATH or CUSTOMERID or a
           // database error, exits with 2.
           System.exit(statuscode == 0 ? 2 : statuscode); // the ini or the database could not be read: no match
        }
        System.exit(statuscode);
    }
    public static boolean checkCustId(String customerId) throws Exception{
        String custId;
        logger.info("Getting the customer id");
        // The table name is prefixed with the value returned by GatewayEnableCheck.getDbPrefix.
        String customerIdQuery = "select MSM_CUSTOMERID as customerId from "+GatewayEnableCheck.getDbPrefix()+"med_shop_mast";
        custId = DatabaseUtil.getString(customerIdQuery);
        // The match ignores case; a null from the database never matches, and a null customerId
        // throws and leads to exit 2.
        if(customerId.equalsIgnoreCase(custId)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkPortValue(String portValue) throws Exception{
        String configuredPortId = null;
                configuredPortId = GatewayEnableCheck.getPortValue();
        // The same case-insensitive match as checkCustId, against the port from
        // GatewayEnableCheck.getPortValue.
        if(portValue.equalsIgnoreCase(configuredPortId)) {
            return true;
        } else {
            return false;
        }
    }
}
