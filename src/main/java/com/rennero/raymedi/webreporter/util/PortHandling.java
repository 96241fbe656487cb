package com.rennero.raymedi.webreporter.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The WebReporter port as the service wrapper reads it.
 */
public class PortHandling {

    private static final Logger logger = Logger.getLogger("PortHandling.class");

    /** The prefix that reaches the RAYMEDI database's tables from a DE installation. */
    public static String getDbPrefix() {
        return TunnelingProperties.getDbPrefix();
    }

    /**
     * Writes the wrapper include file that gives the service its port
     * (set.WR_PEER_GROUP_PORT=port).
     */
    public static void createFile(String fileName, String port) throws IOException {
        if (port == null || port.trim().length() == 0) {
            logger.log(Level.SEVERE, "No port to write into " + fileName);
            return;
        }
        File file = new File(fileName);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileWriter fw = new FileWriter(file)) {
            fw.write("set.WR_PEER_GROUP_PORT=" + port.trim() + "\r\n");
        }
        logger.log(Level.INFO, "Port " + port + " written into " + file.getAbsolutePath());
    }
}
