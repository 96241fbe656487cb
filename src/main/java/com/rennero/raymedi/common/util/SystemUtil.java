package com.rennero.raymedi.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * Runs operating system commands.
 */
public class SystemUtil {

    /**
     * Runs the command in the folder dir (the current one when null) and waits for it.
     * Returns its standard output as element 0 and its error output as element 1.
     */
    public static String[] executeCommand(String[] command, File dir) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).directory(dir).start();
        process.getOutputStream().close();
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        final InputStream errStream = process.getErrorStream();
        Thread errReader = new Thread(new Runnable() {
            public void run() {
                try {
                    IOUtils.copy(errStream, err);
                } catch (IOException e) {
                    // the error output ends with the process
                }
            }
        });
        errReader.start();
        byte[] out = IOUtils.toByteArray(process.getInputStream());
        process.waitFor();
        errReader.join();
        Charset cs = Charset.defaultCharset();
        return new String[]{new String(out, cs), new String(err.toByteArray(), cs)};
    }
}
