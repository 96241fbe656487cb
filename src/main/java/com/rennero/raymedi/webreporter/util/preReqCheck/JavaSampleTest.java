package com.rennero.raymedi.webreporter.util.preReqCheck;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility to check that the launched JRE works.
 *
 */
public class JavaSampleTest {

    /**
     * Logger for this class.
     */
    private static final Logger logger = Logger.getLogger(
            "JavaSampleTest.class");

    /**
     * Prints a message showing that the JRE works.
     *
     * @throws Exception : If the test fails.
     */
    public static void sampleTest() throws Exception {

        System.out.println("Sample Test Ran Successfully");
        System.out.println("------- Your JRE Works Perfect ------");
    }

    /**
     * Runs the sample test; exits with 0 on success and 1 on failure.
     *
     * @param args Command line inputs if required.
     */
    public static void main(String[] args) {

        try {
            sampleTest();
        } catch (Exception e) {

            logger.log(Level.INFO, "Exception while processing my", e);
            System.exit(1);
        }

        System.exit(0);

    }
}
