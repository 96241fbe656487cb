/* STAND-IN: for the e-commerce library's sales order factory (com.rennero.ecommerce.transaction).
 * Loads the class that saves sales orders, named by the start. */
package com.rennero.ecommerce.transaction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SalesOrderFactory {

    private static final Logger logger = Logger.getLogger("SalesOrderFactory.class");

    public static void initService(String className) throws Exception {
        Class.forName(className).newInstance();
        logger.log(Level.INFO, "Sales order service : " + className);
    }
}
