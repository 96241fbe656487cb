package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * File copies.
 */
public class FileHandlerUtil {

    /** Copies the whole input to the output and closes both. */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            IOUtils.copy(input, output);
        }
    }

    /** Copies the file source to the file target, making the target's folder when missing. */
    public static void copyFile(String source, String target) throws IOException {
        FileUtils.copyFile(new File(source), new File(target));
    }
}
