/* STAND-IN: for the vendor's Smart API 1 (SmartMFW) APIDefaults. InitWebReporterServlet only calls
 * initAPI; no resource of this product is served by Smart API 1, so it only logs the start. */
package com.rennero.smartmfw.api.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APIDefaults {

    private static final Logger logger = Logger.getLogger("APIDefaults.class");

    private APIDefaults() {
    }

    public static synchronized void initAPI() {
        logger.log(Level.INFO, "Smart API 1 initialized; it serves no resources in WebReporter");
    }
}
