/*
 * Command-line tool that loads the common schema data dictionary and creates the
 * project_properties and dbpatch_check_info tables through PatchDBUtil. Errors are only logged,
 * and the connection, if it was opened, is closed in the finally block.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.PatchDBUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreateTableUtil {

    private static final Logger logger = Logger.getLogger("CreateTableUtil.class");

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        Connection conn = null;
        PatchDBUtil l_patchDBUtil = new PatchDBUtil("adapter");
        try {
            conn = ConnectionUtil.getConnection();
            // The path is relative, so it resolves against the directory the JVM is started from.
            l_patchDBUtil.loadDataDictionary("../../web/common_web/sqlscript/create_common_schema.xml");

            l_patchDBUtil.createTable(conn, "project_properties");
            l_patchDBUtil.createTable(conn, "dbpatch_check_info");
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while processing my", e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO,"Exception while processing my", e);
            }
        }
    }
}
