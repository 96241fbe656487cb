/*
 * Repairs the web reporter's peer group port. When the stored WR_PEER_GROUP_PORT is 80 or 0, it
 * replaces the value with the base product's default port and writes that port to the Tomcat
 * wrapper port file through PortHandling. For an RPOS7 install with any other port, only the
 * wrapper file is rewritten, using the stored port. The base product is read once when the class
 * loads, and main runs the fix as a standalone job whose exit status reports the outcome.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPortFix {

    private static final Logger logger = Logger.getLogger("PortHandling.class");
    /**
     * Read once at class load, so a change to BaseProduct is seen only by a new process.
     */
    private static String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");

    public static void fixFor80PortIssue() throws Exception {
        final String peerGroupPort = DatabaseUtil.getProjectProperty("WR_PEER_GROUP_PORT");
        logger.log(Level.INFO, " peerGroupPort :: " + peerGroupPort);

        // This is a relative path, so it resolves against the working directory the job is started
        // from.
        String wrapperFile = "../../tomcat/conf/wrapper_port.conf";

        StringBuilder strQuery = new StringBuilder();
        strQuery.append("update ").append(PortHandling.getDbPrefix()).append("project_properties set prop_value=? where prop_name='WR_PEER_GROUP_PORT'");

        /* If the port is 80 or 0, update it to the product's default port */
        if (peerGroupPort.equalsIgnoreCase("80") || peerGroupPort.equalsIgnoreCase("0")) {
            logger.log(Level.INFO, " Query :" + strQuery.toString());
            logger.info(" Baseproduct ::: " + baseProduct);

            // Stays null for a base product not listed below, which the null check then uses to
            // skip both the update and the file write.
            String params[] = new String[1];

            logger.info(" Baseproduct ::: " + baseProduct + " String length -- " + params.length);
            // Example: a stored port "80" with base product RPOS7 sets the property to 8482 and
            // writes 8482 to the wrapper file.
            if ("RPOS7".equalsIgnoreCase(baseProduct)) {
                params[0] = "8482";
            } else if ("RPOS6".equalsIgnoreCase(baseProduct)) {
                params[0] = "8382";
            } else if ("DE".equalsIgnoreCase(baseProduct)) {
                params[0] = "8282";
            }

            if (params[0] != null) { // a product without a default port keeps its port
                DatabaseUtil.executeQuery(strQuery.toString(), params);

                PortHandling.createFile(wrapperFile, params[0]);
            }

        } else if ("RPOS7".equalsIgnoreCase(baseProduct)) {

            PortHandling.createFile(wrapperFile, peerGroupPort);
        }
    }

    public static void main(String[] args) {
        try {
            SetupConfig.connection_standalone = true;
            fixFor80PortIssue();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while processing my", e);
            // Exit status is 1 on any exception thrown by the fix and 0 after a completed run.
            System.exit(1);
        }
        System.exit(0);
    }
}
