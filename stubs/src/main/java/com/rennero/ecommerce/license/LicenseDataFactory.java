/* STAND-IN: for the e-commerce library's licence data factory (com.rennero.ecommerce.license).
 * Loads the LicenseInterface implementation named by the start (LicenseInfoUtil). */
package com.rennero.ecommerce.license;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseDataFactory {

    private static final Logger logger = Logger.getLogger("LicenseDataFactory.class");

    public static void initLicenseInfo(String className) throws Exception {
        LicenseInterface.class.cast(Class.forName(className).newInstance());
        logger.log(Level.INFO, "Licence info provider : " + className);
    }
}
