/* STAND-IN: for the report engine's exporter (com.rennero.raymedi.common.util).
 * getCustomizedFileName answers the path, without extension, of the file the report
 * of the given designer is exported to (<name>.pdf / .xls / .html), which the e-mail
 * screen attaches: <appDir or java.io.tmpdir>/export/Report, one file per designer. */
package com.rennero.raymedi.common.util;

import java.io.File;

public class ReportExporterUtil {

    public static String getCustomizedFileName(ReportDesigner reportDesigner) {
        String baseDir = SetupConfig.appDir != null ? SetupConfig.appDir : System.getProperty("java.io.tmpdir") + File.separator;
        File exportDir = new File(baseDir + "export");
        exportDir.mkdirs();
        String name = reportDesigner == null ? "Report" : "Report_" + Integer.toHexString(System.identityHashCode(reportDesigner));
        return new File(exportDir, name).getAbsolutePath();
    }
}
