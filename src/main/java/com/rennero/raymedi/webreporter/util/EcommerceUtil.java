package com.rennero.raymedi.webreporter.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EcommerceUtil {

    private static final Logger logger = Logger.getLogger("EcommerceUtil.class");

    /**
     * Reads a value from the project_properties table.
     *
     * @param strKey property name
     * @param con Database connection when this method is called
     * @return the property value, or null if absent or on SQL error
     */
    public static String getGetSamUrl(String strKey, Connection con) {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String strSql = "select PROP_VALUE as propValue from project_properties where PROP_NAME = ?", getSamUrl = null;

        try {
            pstmt = con.prepareStatement(strSql);
            pstmt.setString(1, strKey);
            rset = pstmt.executeQuery();
            if (rset.next()) {
                getSamUrl = rset.getString("propValue");
            }

        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQL Exception", e);
            return null;
        } finally {
            try {
                if (pstmt != null && rset != null) {
                    pstmt.close();
                    rset.close();
                }
            } catch (SQLException ex) {
                logger.log(Level.SEVERE, "SQL Exception", ex);
            }

        }
        return getSamUrl;
    }
}
