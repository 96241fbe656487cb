package com.rennero.raymedi.common.nettrade;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The folders of NetTrade's transaction files: the transaction folder set at start and
 * the Import folder inside it, where the received files are imported (and archived).
 */
public class NetTradeUtil {

    private static final Logger logger = Logger.getLogger("NetTradeUtil.class");
    private static String netTradeTransactionDir;

    /** Sets the transaction folder, creating it when it does not exist. */
    public static void setNetTradeTransactionDir(String dir) {
        File f = new File(dir);
        if (!f.exists() && !f.mkdirs()) {
            logger.log(Level.SEVERE, "Cannot create the transaction folder " + f.getAbsolutePath());
        }
        netTradeTransactionDir = f.getAbsolutePath();
        logger.log(Level.INFO, "NetTrade transaction folder : " + netTradeTransactionDir);
    }

    /** The import folder: Import inside the transaction folder. */
    public static String getImpFileName() {
        return netTradeTransactionDir + File.separator + "Import";
    }
}
