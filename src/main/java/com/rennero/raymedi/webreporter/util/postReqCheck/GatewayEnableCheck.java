/*
 * Reads the database settings that say whether a gateway is enabled and which WebReporter port is
 * configured, for the other check programs and as a standalone check of its own. The queries
 * depend on baseProduct, which is copied from ConnectionUtil when the class loads. "DE" adds a
 * RAYMEDI.. prefix and reads an options row, while "RPOS7" and all other values read med_seq_mast
 * rows of different transaction types. checkisGatewayEnabled both returns its answer and stores it
 * in the public static isGatewayEnabled. main exits with 0 when a gateway is enabled and with 1
 * otherwise or on error.
 */
package com.rennero.raymedi.webreporter.util.postReqCheck;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GatewayEnableCheck {

    private static final Logger logger = Logger.getLogger("GatewayEnableCheck.class");

    /**
     * Copied once at class initialisation, so a later reassignment of ConnectionUtil.baseProduct
     * is not seen here.
     */
    private static String baseProduct = ConnectionUtil.baseProduct;

    public static boolean isGatewayEnabled = false;

    /**
     * Other products get an empty prefix, which leaves table names unqualified.
     */
    public static String getDbPrefix() {
        logger.info("Getting the dbprefix");
        String dbPrefix = "";
        if ("DE".equalsIgnoreCase(baseProduct)) {
            dbPrefix = "RAYMEDI..";
        }
        return dbPrefix;
    }

    public static String getPortValue() throws Exception {
        logger.info("Getting the port value");
        ResultSet resultSet = null;
        try {
            // With "DE" this reads from RAYMEDI..project_properties. Otherwise it reads from
            // project_properties.
            String portPrefixQuery = "select prop_value as portValue from "+getDbPrefix()+"project_properties where prop_name = 'WR_PEER_GROUP_PORT'";

            resultSet = DatabaseUtil.getResultSet(portPrefixQuery);
            // Only the first row is used. When there is no row the result is null, which callers
            // then use as the port text.
            if (resultSet.next()) {
                return resultSet.getString("portValue");
            } else {
                return null;
            }
        }catch(Exception exception) {
            // The cause is logged and then replaced by a generic exception that does not carry it.
            logger.log(Level.INFO,    "Exception while processing my", exception );
            throw new Exception("Exception in getting port value");
        } finally {
            // A failure to close is only logged, so it does not replace the value already
            // returned.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e2) {
                logger.log(Level.INFO,  "Exception while Closing result set", e2);
            }
        }

    }


    public static boolean checkisGatewayEnabled() throws Exception{
        logger.info("base_product :::: " + baseProduct);
        ResultSet resultSet = null;
        try {
            if ("RPOS7".equalsIgnoreCase(baseProduct)) {
                resultSet = DatabaseUtil.getResultSet("select msqm_tran_slno as slno from med_seq_mast where msqm_tran_type = 'POS_SERVE'");
            } else if ("DE".equalsIgnoreCase(baseProduct)) {

                resultSet = DatabaseUtil.getResultSet("select optvalue as slno from options where OPTNAME='chkAccessPOSRemote'");
            } else {
                resultSet = DatabaseUtil.getResultSet("Select msqm_tran_slno as slno from med_seq_mast where msqm_tran_type = 'WBGTEWAY'");
            }
            // Every row is read and the last row decides the result. Only the value "1" counts as
            // enabled. With no rows, the flag keeps its earlier value, which is false on first
            // use. A null slno throws and surfaces as the generic exception.
            while (resultSet.next()) {
                logger.info(" med_seq_mast slno :::: " + resultSet.getString("slno"));
                isGatewayEnabled = resultSet.getString("slno").equalsIgnoreCase("1");
                logger.info("ISgatewayEnabled:::::" + isGatewayEnabled);

            }
        } catch(Exception exception) {
            throw new Exception("Error in executing query for gateway enable");
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO,  "Exception while closing result set", e);
                // A failure to close the result set ends the whole process with exit code 1.
                System.exit(1);
            }
        }
        return isGatewayEnabled;
    }
    public static void main(String[] args) {
        try {
            SetupConfig.connection_standalone = true;
            isGatewayEnabled =  checkisGatewayEnabled();
            if(!isGatewayEnabled) {
                throw new Exception("GAteway is not enabled");
            }
        } catch(Exception exception) {
            logger.log(Level.INFO,    "Exception while processing my", exception );
            System.exit(1);
        }
        System.exit(0);
    }
}
