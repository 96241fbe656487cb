/* STAND-IN: for the vendor Smart API framework's FileUploadFactory (the file store of uploads,
 * set up from WEB-INF/s3-config.yml). InitWebReporterServlet only initializes it and gives it the
 * customer id; nothing in WebReporter uploads through it, so it only reads and logs them. */
package com.rennero.smart.api.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class FileUploadFactory {

    private static final Logger logger = Logger.getLogger("FileUploadFactory.class");

    private FileUploadFactory() {
    }

    /** reads the YAML settings file; fails when it is missing or holds no mapping */
    public static void initialize(String configFile) throws IOException {
        InputStream in = new FileInputStream(configFile);
        try {
            Object loaded = new Yaml().load(in);
            if (!(loaded instanceof Map)) {
                throw new IOException("No settings in " + configFile);
            }
            logger.log(Level.INFO, "File upload settings read from " + configFile + ": " + ((Map<?, ?>) loaded).keySet());
        } finally {
            in.close();
        }
    }

    public static void setCustomerId(String id) {
        logger.log(Level.INFO, "File upload customer id: " + id);
    }
}
