/*
 * Standalone check, run through main, that decides whether a patch may be applied. main switches
 * SetupConfig to standalone connections and asks isConnectPlusCustomer whether med_seq_mast flags
 * the site. Only then does it call isPatchAllowed, which demands a row with request id 100 in
 * VU_CONNECTPLUS_SPACK_STATE. Each helper turns any failure into a plain Exception with its own
 * message, and main maps the outcome to the exit code: 0 when the site is not flagged or the row
 * exists, 1 for an Exception, 2 for an SQLException.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebreporterPatch {

    private static final Logger logger = Logger.getLogger("WebreporterPatch.class");

    /**
     * Returns normally only when the row exists, and reports every other outcome by throwing.
     */
    public static void isPatchAllowed() throws Exception {
        String sql = "select MRP_REQUEST_ID as connectplusPatchId from VU_CONNECTPLUS_SPACK_STATE where MRP_REQUEST_ID=100";
        ResultSet isGoSecurePatchRs = null;
        try {
            isGoSecurePatchRs = DatabaseUtil.getResultSet(sql);
            if (isGoSecurePatchRs.next()) {
                int connectplusPatchId = Integer.parseInt(isGoSecurePatchRs.getString("connectplusPatchId"));
                logger.log(Level.INFO, "connectplusPatchId :::::" + connectplusPatchId);
                logger.log(Level.INFO, "POS patch is in progress");
            } else {
                throw new Exception("Cannot Apply Patch without via POS Patch");
            }

        } catch (Exception e) {
            // Every failure, including the missing-row exception thrown just above and a
            // non-numeric id, is replaced by this one message without its cause.
            throw new Exception("Exception in applying patch....");
        } finally {
            try {
                if (isGoSecurePatchRs != null) {
                    isGoSecurePatchRs.close();
                }
            } catch (Exception ex) {
                // Thrown from finally, this takes the place of any exception already leaving the
                // try.
                throw new Exception("Exception while closing Result set");
            }
        }
    }

    /**
     * Checks whether this customer is a connect plus customer.
     *
     * @return the boolean
     */
    //Check this is connect plus customer from med_seq_mast
    public static boolean isConnectPlusCustomer() throws Exception {
        ResultSet rs = null;
        boolean isConnectPlusCustomer = false;
        String sql = "select msqm_tran_slno as isConnectPlusCust from med_seq_mast where msqm_tran_type ='connecplus'";
        try {
            rs = DatabaseUtil.getResultSet(sql);
            if (rs.next()) {
                // Only a first row whose value parses to 1 yields true: '1' gives true, '0' or no
                // row gives false, and a non-numeric value ends in the exception below.
                int connectplusPatchId = Integer.parseInt(rs.getString("isConnectPlusCust"));
                logger.log(Level.INFO, "isConnectPlusCust :::::" + connectplusPatchId);
                if (connectplusPatchId == 1) {
                    isConnectPlusCustomer = true;
                    logger.log(Level.INFO, "### He is a connect plus customer ###");
                }
            }
        } catch (Exception e) {
            throw new Exception("Exception while checking customer is a gosecure customer");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                throw new Exception("Exception while closing Result set for checking connectplus customer");
            }
        }
        return isConnectPlusCustomer;
    }

    //Only if he is a connect plus customer then check for connectplus patch progress
    public static void main(String[] args) {
        try {
            // Set before either helper runs, so their DatabaseUtil calls run with it in effect.
            SetupConfig.connection_standalone = true;
            if (isConnectPlusCustomer()) {
                isPatchAllowed();
            }
        } catch (SQLException e) {
            logger.log(Level.INFO, "SQL Exception:::::", e);
            System.exit(2);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while processing for Data Locker", e);
            System.exit(1);
        }
        // Reached only when no exception was caught, giving exit code 0.
        System.exit(0);
    }
}
