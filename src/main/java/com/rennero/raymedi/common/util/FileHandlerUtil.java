package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies.
 */
public class FileHandlerUtil {

    /** Copies the whole input to the output and closes both. */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /** Copies the file source to the file target, making the target's folder when missing. */
    public static void copyFile(String source, String target) throws IOException {
        File targetFile = new File(target);
        if (targetFile.getParentFile() != null) {
            targetFile.getParentFile().mkdirs();
        }
        InputStream in = new FileInputStream(source);
        OutputStream out;
        try {
            out = new FileOutputStream(targetFile);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        copyFile(in, out);
    }
}
