package com.rennero.raymedi.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Binds the licence to the machine: reads the machine's UUID and compares it with the
 * one the licence was issued for (HDDID of lic_config.ini).
 */
public class WindowsUUIDUtil {

    private static final Logger logger = Logger.getLogger("WindowsUUIDUtil.class");

    /**
     * The machine's UUID: on Windows from `wmic csproduct get uuid`, elsewhere from
     * /etc/machine-id or /sys/class/dmi/id/product_uuid. Kept in SetupConfig.deviceUUID.
     */
    public String getUUIDFromDevice() throws Exception {
        String uuid;
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            uuid = readWmic();
        } else {
            uuid = readFirstLine(new File("/etc/machine-id"));
            if (uuid.length() == 0) {
                uuid = readFirstLine(new File("/sys/class/dmi/id/product_uuid"));
            }
        }
        SetupConfig.deviceUUID = uuid;
        return uuid;
    }

    /**
     * True only when the device UUID is known and is the configured one. A missing
     * value on either side fails the check.
     */
    public boolean checkUUID(String deviceUUID, String configUUID, String samUrl, String licenseNo) {
        String device = deviceUUID == null ? "" : deviceUUID.trim();
        String config = configUUID == null ? "" : configUUID.trim();
        boolean valid = device.length() > 0 && config.length() > 0 && device.equalsIgnoreCase(config);
        if (!valid) {
            logger.log(Level.SEVERE, "Device UUID '" + device + "' does not match the licensed UUID '" + config
                    + "' (licence " + licenseNo + ", SAM " + samUrl + ")");
        }
        return valid;
    }

    private static String readWmic() throws Exception {
        for (String line : SystemUtil.executeCommand(new String[] {"wmic", "csproduct", "get", "uuid"}, null)[0].split("\\r?\\n")) {
            line = line.trim();
            if (line.length() > 0 && !"UUID".equalsIgnoreCase(line)) {
                return line;
            }
        }
        return "";
    }

    private static String readFirstLine(File file) {
        try {
            if (file.canRead()) {
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                return lines.isEmpty() ? "" : lines.get(0).trim();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Cannot read " + file, e);
        }
        return "";
    }
}
