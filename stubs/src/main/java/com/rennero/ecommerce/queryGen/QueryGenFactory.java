/* STAND-IN: for the e-commerce library's query generator factory (com.rennero.ecommerce.queryGen).
 * Picks the SQL dialect of the connected database once at start. */
package com.rennero.ecommerce.queryGen;

import com.rennero.raymedi.common.util.ConnectionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryGenFactory {

    private static final Logger logger = Logger.getLogger("QueryGenFactory.class");

    public static void initDBTypeObject() {
        logger.log(Level.INFO, "E-commerce query generator for database type : " + ConnectionUtil.getDatabaseTypeName());
    }
}
