/*
 * Starts the app on the default RPOS7 base product with its outgoing calls sent to a local HTTP
 * server, then checks the installation post, the scheduled triggers and the single Quartz
 * scheduler. Most tests fire one job by its key with trigger, then wait with awaitSam until
 * SamHandler has recorded the request that job sends. Requests pile up across tests, so a test
 * that could find an older match skips it by count. Seeded rows give the employee sync a user and
 * the add-on licence check a licence row.
 */
package com.rennero.raymedi.webreporter.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Predicate;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.impl.SchedulerRepository;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.commonweb.util.ScheduledEMailProcess;
import com.rennero.raymedi.webreporter.util.LicenseInfoUtil;
import com.rennero.raymedi.webreporter.util.StockLookUp;
import com.rennero.stubs.server.OutsideServer;
import com.rennero.stubs.server.SamHandler;
import com.rennero.testsupport.TestApp;

/** The start on RPOS7 and the jobs it schedules, each triggered once on the application's scheduler. */
public class InitWebReporterServletTest {

    private static OutsideServer outside;

    @BeforeClass
    public static void startApp() throws Exception {
        TestApp.configure();
        outside = new OutsideServer(0).start();
        // The add-on row is active by status, but its licence data does not pass the check, as
        // addOnLicenceWithoutValidLicenceDataStaysRefused asserts.
        TestApp.sql("update project_properties set prop_value = replace(prop_value, '127.0.0.1:8090', '127.0.0.1:" + outside.getPort() + "')",
                "insert into RSM_EMPLOYEE_MASTER (REM_EMP_ID, REM_EMP_USERID, REM_ROLE_ID) values (7, 'asha', 1)",
                "insert into med_addon_lic_mast (addon_prod_code, ADDON_PRODUCT_NAME, addon_status, ADDON_LIC_DATA) values (5, 'TrueMobile', 'YES', 'C0FFEE00C0FFEE00')");
        TestApp.start();
    }

    @AfterClass
    public static void stopApp() throws Exception {
        TestApp.stop();
        outside.stop();
    }

    @Test
    public void startPostsTheInstallationAndSchedulesItsJobsOnOneScheduler() throws Exception {
        Map<String, String> post = awaitSam(r -> r.get("body").contains("\"wrInstallationStatus\""));
        assertTrue(post.get("body"), post.get("body").contains("\"identity\":\"0RPOS7\""));
        assertEquals("RayMedi WebReporter", SetupConfig.res_main_title);
        assertFalse(SetupConfig.callSmartReport);
        for (String trigger : new String[] {"LazyInitJobTrigger", "SAM_EMP_DIFF_SYNC_TRIGGER", "sam_post_set_trigger", "CUST_DBDETAILSYNC_TRIGGER"}) {
            assertTrue(trigger, CommonSchedulerUtil.isTriggerExists(trigger, "DEFAULT"));
        }
        // Quartz's repository holds exactly one scheduler, so the start's jobs did not create a
        // scheduler of their own.
        assertEquals(1, SchedulerRepository.getInstance().lookupAll().size());
    }

    @Test
    public void stockLookUpHoldsTheOutletsThatSamAndThePeerGroupKnow() throws Exception {
        // nt_ver_update is created for initService to read; outlet O2 carries order number
        // ORD-902, which the requests below make known, and O3 carries ORD-903, which nothing
        // registers.
        TestApp.sql("create table nt_ver_update (v int)", "insert into ftp_settings (CODE, NAME, PTYPE, nt_lic, trans_type) values "
                + "('O2', 'Second shop', 'O', 'ORD-902', 'N'), ('O3', 'Unknown shop', 'O', 'ORD-903', 'N')");
        // a second installation's analytics post, and its WebReporter's registration at the peer-group DNS
        String sam = "http://127.0.0.1:" + outside.getPort();
        HttpURLConnection post = (HttpURLConnection) new URL(sam + "/service/handle_json_request.php").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("{\"purpose\":\"analytics\",\"customerId\":\"c902\",\"orderNo\":\"ORD902\"}".getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
        assertEquals(200, ((HttpURLConnection) new URL(sam + "/PeerGroupDNS/RegisterIP?licNo=ORD-902-WR&phoneNo=c902&port=8482").openConnection()).getResponseCode());
        StockLookUp.initService(); // as at the next start
        // O2 gets its customer id from the analytics post and its address and port 8482 from the
        // registration; O3 has neither, so its customer id is null and its domain URL is the
        // string null followed by /WebReporter.
        assertEquals("{1=EcomOutlet[outletName=Second shop, customerId=c902, domainUrl=http://127.0.0.1:8482/WebReporter], "
                + "2=EcomOutlet[outletName=Unknown shop, customerId=null, domainUrl=null/WebReporter]}", InitWebReporterServlet.slaOutlets.toString());
    }

    @Test
    public void addOnLicenceWithoutValidLicenceDataStaysRefused() {
        assertFalse(new LicenseInfoUtil().isActive("5"));
        assertEquals("License details are invalid for TrueMobile", new LicenseInfoUtil().getLicStatusDesc("5"));
    }

    @Test
    public void lazyInitJobRegistersTheIpWithThePeerGroup() throws Exception {
        trigger("LazyInitJob");
        // NetTrade, in the same application, shares the peer-group identity (without -WR) and may set it first
        String answer = null;
        // Polls GetIP up to 100 times, 200 ms apart; an IOException means no address is registered
        // yet for PEER_LIC_NO.
        for (int i = 0; i < 100 && answer == null; i++) {
            try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + outside.getPort() + "/PeerGroupDNS/GetIP?licNo=" + CmnlUtil.PEER_LIC_NO).openStream())) {
                answer = in.nextLine();
            } catch (java.io.IOException notYet) {
                Thread.sleep(200);
            }
        }
        // The registered value is the loopback address with port 8080.
        assertEquals("127.0.0.1:8080", answer);
    }

    @Test
    public void customerDbDetailPostsTheDatabaseDetails() throws Exception {
        trigger("CUST_DBDETAILSYNC_JOB");
        String body = awaitSam(r -> r.get("path").equals("/connectplus/customer_database_info.php")).get("body");
        // The dbVersion value must start with 2 and a dot.
        assertTrue(body, body.contains("\"dbSize\"") && body.contains("\"identity\":\"0RPOS7\"") && body.matches(".*\"dbVersion\":\"2\\..*"));
    }

    @Test
    public void samAnalyticsJobPostsTheUsage() throws Exception {
        Predicate<Map<String, String>> analytics = r -> r.get("body").contains("\"analytics\"");
        // Analytics posts already recorded, from the start or from stockLookUp's own post, are
        // counted so that awaitSam skips them and waits for the one this job sends.
        int before = (int) SamHandler.requests().stream().filter(analytics).count();
        trigger("sam_post_set_job");
        assertTrue(awaitSam(analytics, before).get("body").contains("\"customerId\":\"0\""));
    }

    @Test
    public void employeeSyncPostsTheEmployees() throws Exception {
        trigger("SAM_EMP_DIFF_SYNC_JOB");
        assertTrue(awaitSam(r -> r.get("body").contains("\"employeeSync\"")).get("body").contains("\"asha\""));
    }

    @Test
    public void activeScheduledEMailIsSentToItsReceivers() throws Exception {
        // GreenMail takes a free port, which is then given to the app's default mail settings with
        // an empty user and password.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        mail.start();
        try {
            TestApp.sql("update hq_email_config set HEC_VALUE = 'ACTIVE' where HEC_PROP = 'EMAIL_STATUS'",
                    "update hq_email_config set HEC_VALUE = 'hq@shop.test' where HEC_PROP = 'EMAIL_CC'",
                    "update hq_email_config set HEC_VALUE = 'Daily' where HEC_PROP = 'EMAIL_SUBJECT'");
            SetupConfig.defaultSendMailConfig = new SendMailConfig("127.0.0.1", "", "", mail.getSmtp().getPort(), false, false);
            // startJob schedules the mail job so that trigger can fire it; waitForIncomingEmail
            // then allows 10 seconds for one message.
            new ScheduledEMailProcess().startJob();
            trigger("SCHEDULED_EMAIL_JOB");
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("Daily", sent.getSubject());
            assertEquals("hq@shop.test", sent.getRecipients(javax.mail.Message.RecipientType.CC)[0].toString());
        } finally {
            mail.stop();
        }
    }

    private static void trigger(String job) throws Exception {
        // triggerJob fires the job's key in the DEFAULT group at once on a scheduler thread, so
        // the tests read results by polling.
        CommonSchedulerUtil.getScheduler().triggerJob(new JobKey(job, "DEFAULT"));
    }

    private static Map<String, String> awaitSam(Predicate<Map<String, String>> match) throws InterruptedException {
        // A skip of 0 returns the first match at all, including one recorded before the call.
        return awaitSam(match, 0);
    }

    /** The request after the first skip ones that match, waiting up to 20 s for it. */
    private static Map<String, String> awaitSam(Predicate<Map<String, String>> match, int skip) throws InterruptedException {
        // 100 tries 200 ms apart make the 20 s; toArray loses the element type, hence the
        // unchecked cast of the first remaining match. On timeout the error lists every recorded
        // request.
        for (int i = 0; i < 100; i++) {
            Object[] found = SamHandler.requests().stream().filter(match).skip(skip).toArray();
            if (found.length > 0) {
                @SuppressWarnings("unchecked")
                Map<String, String> r = (Map<String, String>) found[0];
                return r;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("SAM stand-in did not receive it: " + SamHandler.requests());
    }
}
