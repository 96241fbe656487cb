package com.rennero.raymedi.webreporter.util.preReqCheck;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility to detect the right environment in launched JRE.
 * 
 */
public class EnvironmentCheck {

    /**
     * Logger for this class.
     */
    private static final Logger logger = Logger.getLogger(
            "EnvironmentCheck.class");

    /**
     * Method to check the mode of execution. Whether it is dev mode or not.
     * 
     * @return boolean
     *         true if dev
     *         false if not dev 
     * @throws Exception : If the local data file cannot be read.
     */
    public static boolean checkIsDevMode() throws Exception {

        boolean isDevMode = false;
        Properties prop = new Properties();
        prop.load(new FileInputStream("../../../localdata.ini"));

        String serverPath = (prop.getProperty("GFTPROV_SERVERPATH") == null)
                ? "" : prop.getProperty("GFTPROV_SERVERPATH");
        String storeServer = (prop.getProperty("GFTSTORESERVER") == null)
                ? "" : prop.getProperty("GFTSTORESERVER");
        String gftServer = (prop.getProperty("GFTSERVER") == null)
                ? "" : prop.getProperty("GFTSERVER");

        if (serverPath.contains("labtest") || serverPath.contains("samtest")
                || storeServer.contains("storetest")
                || gftServer.contains("labtest")
                || gftServer.contains("samtest")) {
            isDevMode = true;
        }

        return isDevMode;
    }

    /***
     * This method is to update the dev licensing database details into 
     * database.
     * 
     * @param devProperties : A Map with Project properties and corresponding
     * values.
     * @throws Exception : Both SQL Exception and other remaining Exceptions.
     */
    public static void updateDevConfiguration(
            Map<String, String> devProperties) throws Exception {

        Connection con = DatabaseUtil.getConnection();
        Set entries = devProperties.entrySet();
        Iterator entriesIterator = entries.iterator();

        while (entriesIterator.hasNext()) {

            Map.Entry mapping = (Map.Entry) entriesIterator.next();

            logger.info("Key:::::::::" + mapping.getKey());
            logger.info("val:::::::::" + mapping.getValue());

            String sql = "update project_properties set prop_value=? "
                    + "where prop_name=?";
            PreparedStatement preparedStatement = con.prepareStatement(sql);
            preparedStatement.setString(1, (String) mapping.getValue());
            preparedStatement.setString(2, (String) mapping.getKey());

            preparedStatement.executeUpdate();
        }
    }

    /***
     * This method is to provide the dev URLS and details for licensing and 
     * alerts.
     * 
     * @return Map with Project Properties and corresponding values as 
     * <propertyname,propertyvalue>
     */
    public static Map<String, String> getdevProperties() {

        Map<String, String> devProperties = new HashMap();
        devProperties.put("SAM_URL", "http://labtest.vendor.example");
        devProperties.put("PEER_GROUP_SITE", "mysqldb:7373");
        devProperties.put("TRUEALERT_BASE_URL", "https://sites1.vendor.example/");
        devProperties.put("TRUEALERTS_URL",
                "https://sites1.vendor.example/Alert");
        devProperties.put("ECOMMERCE_SAM_URL",
                "http://labtest.vendor.example/license_module/"
                + "addonActivation.php?req=plugin");

        return devProperties;
    }

    /***
     * Console or Command line utility to configure development properties..
     * 
     * @param args : arguments input if any. It is not required for this piece 
     *             of code now.
     */
    public static void main(String[] args) {

        SetupConfig.connection_standalone = true;

        try {

            if (checkIsDevMode()) {
                Map<String, String> devProperties = getdevProperties();
                updateDevConfiguration(devProperties);
                System.exit(0);
            } else {
                System.exit(11); // Exit code when not in dev mode
            }

        } catch (FileNotFoundException e) {

            logger.log(Level.SEVERE, "FileNotFoundException ::::", e);
            System.exit(1);
        } catch (NullPointerException e) {

            logger.log(Level.SEVERE, "NullPointerException ::::", e);
            System.exit(2);
        } catch (IOException e) {

            logger.log(Level.SEVERE, "IOException ::::", e);
            System.exit(3);
        } catch (SQLException e) {

            logger.log(Level.SEVERE, "SQLException ::::", e);
            System.exit(4);
        } catch (Exception e) {

            logger.log(Level.SEVERE, "Exception ::::", e);
            System.exit(5);
        }

    }
}
