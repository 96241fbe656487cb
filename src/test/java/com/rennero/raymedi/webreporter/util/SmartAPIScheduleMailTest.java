/*
 * Starts the test application once for the class and posts mail configurations to /schedulemail to
 * show that the saved status controls the scheduled e-mail trigger. An ACTIVE post stores each
 * field as its own hq_email_config row and creates SCHEDULED_EMAIL_TRIGGER in the DEFAULT group; a
 * later INACTIVE post stores the new status and removes that trigger.
 */
package com.rennero.raymedi.webreporter.util;

import static com.rennero.testsupport.TestApp.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.TestApp;

/** The mail config saved through the Smart API host starts or stops the scheduled e-mail. */
public class SmartAPIScheduleMailTest {

    @BeforeClass
    public static void startApp() throws Exception {
        TestApp.configure();
        TestApp.start();
    }

    @AfterClass
    public static void stopApp() throws Exception {
        TestApp.stop();
    }

    @Test
    public void savesTheMailConfigAndStartsThenStopsTheMailJob() throws Exception {
        TestApp.Response r = http("POST", "/schedulemail", "{\"EMAIL_FROM\":\"shop@example.com\",\"EMAIL_SUBJECT\":\"Daily\","
                + "\"EMAIL_STATUS\":\"ACTIVE\"}");
        // The response text is the failure message, so a non-200 answer shows what the service
        // returned.
        assertEquals(r.toString(), 200, r.status);
        assertEquals("Daily", DatabaseUtil.getString("SELECT HEC_VALUE FROM hq_email_config WHERE HEC_PROP = 'EMAIL_SUBJECT'"));
        assertTrue(CommonSchedulerUtil.isTriggerExists("SCHEDULED_EMAIL_TRIGGER", "DEFAULT"));

        // Only the status is sent; the saved status alone decides whether the trigger is removed.
        r = http("POST", "/schedulemail", "{\"EMAIL_STATUS\":\"INACTIVE\"}");
        assertEquals(r.toString(), 200, r.status);
        assertEquals("INACTIVE", DatabaseUtil.getString("SELECT HEC_VALUE FROM hq_email_config WHERE HEC_PROP = 'EMAIL_STATUS'"));
        assertFalse(CommonSchedulerUtil.isTriggerExists("SCHEDULED_EMAIL_TRIGGER", "DEFAULT"));
    }
}
