/* STAND-IN: for the vendor Smart API framework's DBUtils. Written from its callers: Customer,
 * PostUser, EmpKeyGenerator, SalesOrder, WRCommonUtil. */
package com.rennero.smart.api.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtils {

    private static final Logger logger = Logger.getLogger("DBUtils.class");

    private DBUtils() {
    }

    public static ResultSet getResultSet(NamedPreparedStatement statement) throws SQLException {
        return statement.executeQuery();
    }

    public static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Exception while closing result set", e);
            }
        }
    }

    public static void closeStatement(NamedPreparedStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Exception while closing statement", e);
            }
        }
    }

    public static void rollback(Connection connection) {
        if (connection != null) {
            try {
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Exception while rolling back", e);
            }
        }
    }
}
