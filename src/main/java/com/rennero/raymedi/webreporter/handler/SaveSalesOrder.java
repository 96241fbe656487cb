/*
 * Runs the Sb_Order_Save stored procedure with an order XML document, a login name and a mode, and
 * returns its text output. Output containing "failed" in any letter case is raised as an
 * exception. Both statements are closed whatever happens, and errors while closing are only
 * logged.
 */
package com.rennero.raymedi.webreporter.handler;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SaveSalesOrder {
    private static final Logger logger = Logger.getLogger("SaveSalesOrder.class");

    public String saveOrder(final String xmlString, final String inLoginName, final String inMode, final Connection connection)
            throws Exception {
        CallableStatement callableStatement = null;
        Statement stmt = null;
        String callOut = null;
        try {
            logger.log(Level.INFO, "callableStatement:::::" + xmlString);
            logger.log(Level.INFO, "callableStatement:::::" + inLoginName);
            logger.log(Level.INFO, "callableStatement:::::" + inMode);
            stmt = connection.createStatement();
            // Sets ARITHABORT on the same connection before the call so the session setting
            // applies while the procedure runs.
            stmt.execute("SET ARITHABORT ON");

            callableStatement = connection.prepareCall("call Sb_Order_Save(?,?,?,?)");

            callableStatement.setObject(1, xmlString);
            callableStatement.setString(2, inLoginName);
            callableStatement.setString(3, inMode);
            // The fourth parameter carries the procedure's status text back as VARCHAR.
            callableStatement.registerOutParameter(4, java.sql.Types.VARCHAR);

            callableStatement.execute();
            // Moves past the current result before the output parameter is read.
            callableStatement.getMoreResults();
            // A null output makes toString throw, which the caller sees as a failed save.
            callOut = callableStatement.getObject(4).toString();
            logger.log(Level.INFO, "output:::::" + callOut);
            if (callOut.toLowerCase().contains("failed")) {
                throw new Exception("Error On saving order:::" + callOut);
            }
        } finally {
            // Each close has its own try, so a failure closing one statement still lets the other
            // one close.
            try {
                if (callableStatement != null) {
                    callableStatement.close();
                }
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception occured while closing callableStatement", exp);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception occured while closing statement", exp);
            }
        }
        return callOut;
    }
}
