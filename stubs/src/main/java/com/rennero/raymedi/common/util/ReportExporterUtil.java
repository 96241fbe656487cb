/* STAND-IN: for the report engine's exporter (com.rennero.raymedi.common.util).
 * getCustomizedFileName answers the path, without extension, of the file the report
 * of the given designer is exported to (<name>.pdf / .xls / .html), which the e-mail
 * screen attaches: <java.io.tmpdir>/export/Report, one file per designer.
 * The engine has exported the open report there before the e-mail screen opens; the
 * stand-in has no report engine, so it exports the report (its name and the export
 * time: the designer carries nothing more here) in the three formats when missing. */
package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class ReportExporterUtil {

    public static String getCustomizedFileName(ReportDesigner reportDesigner) {
        File exportDir = new File(System.getProperty("java.io.tmpdir"), "export");
        exportDir.mkdirs();
        String name = reportDesigner == null ? "Report" : "Report_" + Integer.toHexString(System.identityHashCode(reportDesigner));
        String path = new File(exportDir, name).getAbsolutePath();
        String text = name + " exported " + new Date();
        String html = "<html><head><title>" + name + "</title></head><body><p>" + text + "</p></body></html>";
        export(path + ".html", html);
        export(path + ".xls", html);
        export(path + ".pdf", pdf(text));
        return path;
    }

    private static void export(String file, String content) {
        if (new File(file).exists()) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot export the report to " + file, e);
        }
    }

    /** A one page PDF showing the text. */
    private static String pdf(String text) {
        String stream = "BT /F1 12 Tf 50 800 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }
}
