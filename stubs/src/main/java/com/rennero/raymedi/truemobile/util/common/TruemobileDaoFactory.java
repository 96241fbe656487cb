/* STAND-IN: for the TrueMobile library's DAO factory (com.rennero.raymedi.truemobile.util.common).
 * Chooses the data access flavour for the base product: "de" or "rpos". */
package com.rennero.raymedi.truemobile.util.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TruemobileDaoFactory {

    private static final Logger logger = Logger.getLogger("TruemobileDaoFactory.class");

    public static void initDao(String type) throws Exception {
        if (!"de".equalsIgnoreCase(type) && !"rpos".equalsIgnoreCase(type)) {
            throw new Exception("Unknown TrueMobile DAO type : " + type);
        }
        logger.log(Level.INFO, "TrueMobile DAO type : " + type.toLowerCase());
    }
}
