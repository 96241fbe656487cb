/*
 * Drives the REST services end to end: up() seeds an in-memory database, starts the web
 * application in this JVM, and puts an HTTP server and an SMTP server on free ports beside it.
 * Each test sends real requests through TestApp.http. All tests share one application, one cookie
 * store and the sign-in header TestApp keeps, so a test that needs a user calls signIn() first.
 * Data one test writes, such as the password, the display settings or an added add-on, stays for
 * later tests.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import static com.rennero.testsupport.TestApp.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.DigestUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.webreporter.handler.PostUserTest;
import com.rennero.stubs.server.OutsideServer;
import com.rennero.testsupport.TestApp;
import com.rennero.testsupport.TestApp.Response;

/** The REST services under /webreporter (DE base product: its app requests of add-on 805 pass without a licence). */
public class WebServicesTest {

    /**
     * Its free port is written into PEER_GROUP_SITE in up(), so the application's peer group
     * requests reach it.
     */
    private static OutsideServer outside;
    /**
     * Receives the test mail; its dynamic port goes into the mail server requests, and the
     * messages it received are read back.
     */
    private static GreenMail smtp;

    @BeforeClass
    public static void up() throws Exception {
        // checkPortStatus asks https://api.ipify.org for the WAN address: keep that on this machine (a closed port)
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            // The socket is closed when the try block ends, so the port it held has nothing
            // listening and HTTPS requests through this proxy cannot connect.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Port 0 takes a free port; the server must run before the seed below, which reads
        // getPort().
        outside = new OutsideServer(0).start();
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // configure() creates a new in-memory database and points the application at it, so it
        // must come before any SQL; DISPLAYNAME is read back later as baseProductName.
        TestApp.configure("BaseProduct=DE", "DISPLAYNAME=RayMedi", "additional_db_list=RPOS7");
        // The seed backs the asserted values: user 7 has the MD5 of old as password; the menus
        // grant report 501 but not 502; only M1 has its last column set to 1, and its two phone
        // parts join to 04098; shop customer C100 with licence LIC1 feeds the peer group answers;
        // add-ons 553 (2 users, YES) and 806 (5 users, NO) add up to 7 users.
        TestApp.sql("insert into RSM_EMPLOYEE_MASTER (REM_EMP_ID, REM_EMP_USERID, REM_EMP_PASSWORD, REM_ROLE_ID, RETAIL_OUTLET_ID, TRAN_YEAR) "
                        + "values (7, 'admin', '" + DigestUtil.getMD5("old") + "', 1, '1', '2024')",
                "insert into rsm_config values ('USER')",
                "insert into acmas (code, NAME) values ('admin', 'Admin')",
                "insert into WR_USER_MENUS (userid, menu_id, menu_name, reportid) values (7, 2, 'Daily sales', 501)",
                "insert into sr_report_base (report_id, report_name) values (501, 'Daily sales'), (502, 'Stock')",
                "insert into MFRMAST values ('M1', 'Cipla', '040', '98', 'c@cipla.in', 1), ('M2', 'Hidden', '', '', '', 0)",
                "insert into promas (pcode, name, pack, scode) values ('P1', 'Paracetamol', '10s', 'M1')",
                "insert into PRODUCT (PCODE, MRP) values ('P1', 20.5)",
                "insert into companymast (CMPCODE, CNAME, PLACE, PHONE) values ('C1', 'City Pharmacy', 'Kochi', '0484')",
                "update project_properties set PROP_VALUE = 'C1' where PROP_NAME = 'DEFAULT_COMPANY_CODE'",
                "update project_properties set PROP_VALUE = '127.0.0.1:" + outside.getPort() + "' where PROP_NAME = 'PEER_GROUP_SITE'",
                "update med_shop_mast set MSM_CUSTOMERID = 'C100', MSM_RAD_LIC_NO = 'LIC1'",
                "insert into med_addon_lic_mast (addon_prod_code, ADDON_PRODUCT_NAME, addon_no_of_users, addon_status) values "
                        + "(553, 'Catalog', 2, 'YES'), (806, 'Rep app', 5, 'NO')",
                "insert into MED_ADDON_SUPPORT_DTL values (553, '2.1', '1,2')",
                "insert into MED_TYPE_MASTER values (1, 'Pharmacy', 'Y'), (2, 'Retail', 'N')");
        // Started last, once the database and its properties are in place.
        TestApp.start();
    }

    @AfterClass
    public static void down() throws Exception {
        TestApp.stop();
        smtp.stop();
        outside.stop();
    }

    /**
     * TestApp.signIn clears the cookies and returns a Basic header that TestApp also keeps for
     * later requests; this first request carries it, opens the session and must answer 200.
     */
    private static void signIn() throws Exception {
        assertEquals(200, http("GET", "/webreporter/propValue", null, TestApp.signIn("admin")).status);
    }

    @Test
    public void requestsWithoutLoginAnswerAsTheCodeSays() throws Exception {
        // Without a session the three GET services answer 401, while change password and session
        // delete answer with a body, so only its text is checked.
        TestApp.signOut();
        assertEquals(401, http("GET", "/webreporter/appSession/getAppSessionDetails", null).status);
        assertEquals(401, http("GET", "/webreporter/mailserver/getconfig", null).status);
        assertEquals(401, http("GET", "/webreporter/peergroup/getdetails", null).status);
        assertTrue(http("POST", "/webreporter/changepassword", "{\"oldPassword\":\"a\",\"newPassword\":\"b\"}").body.contains("\"error\""));
        assertTrue(http("DELETE", "/webreporter/appSession/updateAppSessionDetails/x", null).body.contains("Logged out"));
    }

    @Test
    public void appSessionsAreListedAndKilled() throws Exception {
        signIn();
        // The app headers make this request open an app session for device Pixel, which the list
        // below shows.
        http("GET", "/webreporter/propValue", null, "Requested-With", "805", "App-Name", "RepApp", "Device-Model", "Pixel");
        JSONArray sessions = new JSONArray(http("GET", "/webreporter/appSession/getAppSessionDetails", null).body);
        String id = null;
        // If several sessions show Pixel, the last one wins; if none does, id stays null and the
        // deletes below go to a path ending in null.
        for (int i = 0; i < sessions.length(); i++) {
            if ("Pixel".equals(sessions.getJSONObject(i).optString("deviceName"))) {
                id = sessions.getJSONObject(i).getString("sessionId");
            }
        }
        // The one-element array lets the lambda hand the response back, as a lambda can only
        // capture effectively final locals.
        final Response[] checked = new Response[1];
        Thread checker = new Thread(() -> {
            try {
                // sessionChecker does not answer until its session is killed, so it runs on its
                // own thread while the test kills the session.
                checked[0] = http("GET", "/webreporter/sessionChecker", null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Counted before the checker starts, as the baseline of live Timer- threads.
        long timers = timerThreads();
        checker.start();
        // Gives the checker time to reach the server before the kill.
        Thread.sleep(500);
        assertTrue(http("DELETE", "/webreporter/appSession/updateAppSessionDetails/" + id, null).body.contains("\"success\""));
        // Waits at most 10 seconds; if the checker has not returned, checked[0] is still null and
        // the next line fails.
        checker.join(10000);
        assertEquals("the session checker returns once its session is killed", 200, checked[0].status);
        // A short pause so the timer threads can end after the response.
        Thread.sleep(200);
        assertEquals("the session checker's timers have ended", timers, timerThreads());
        signIn();
        // A fresh session asks to kill the same id again; that session is gone, so the answer is
        // failed.
        assertTrue(http("DELETE", "/webreporter/appSession/updateAppSessionDetails/" + id, null).body.contains("\"failed\""));
    }

    /**
     * java.util.Timer names its threads Timer-0, Timer-1 and so on; the server runs in this JVM,
     * so its timers are counted too.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void passwordIsChangedOnlyWithTheRightOldPasswordAndOtpStatusIsKept() throws Exception {
        signIn();
        // A wrong old password is refused before the right one changes it; the stored value is
        // then the MD5 of new.
        assertTrue(http("POST", "/webreporter/changepassword", "{\"oldPassword\":\"wrong\",\"newPassword\":\"new\"}").body.contains("Incorrect current password"));
        assertTrue(http("POST", "/webreporter/changepassword", "{\"oldPassword\":\"old\",\"newPassword\":\"new\"}").body.contains("Password changed successfully"));
        assertEquals(DigestUtil.getMD5("new"), DatabaseUtil.getString("select REM_EMP_PASSWORD from RSM_EMPLOYEE_MASTER where REM_EMP_ID = 7"));
        assertEquals("false", new JSONObject(http("GET", "/webreporter/changepassword/getotpstatus", null).body).getString("message"));
        // Content-Type is given because http() would otherwise send a body that does not start
        // with { or [ as form data.
        http("POST", "/webreporter/changepassword/setotpstatus", "true", "Content-Type", "text/plain");
        assertEquals("true", new JSONObject(http("GET", "/webreporter/changepassword/getotpstatus", null).body).getString("message"));
    }

    @Test
    public void manufacturersContactAndDisplaySettings() throws Exception {
        // M2 is flagged 0 in the seed and left out, so one entry remains.
        JSONArray mfrs = new JSONArray(http("GET", "/webreporter/customer/mfrlist", null).body);
        assertEquals(1, mfrs.length());
        JSONObject cipla = mfrs.getJSONObject(0);
        // The two phone columns of M1, 040 and 98, joined.
        assertEquals("04098", cipla.getString("mfrPhone"));
        assertEquals("Paracetamol", cipla.getJSONArray("mfrItems").getJSONObject(0).getString("name"));
        assertEquals("City Pharmacy", new JSONObject(http("GET", "/webreporter/customer/contactus", null).body).getString("cmpName"));
        TestApp.signOut();
        // Saving display settings needs a sign-in, and this test calls signIn only after the reads
        // above.
        assertEquals(401, http("POST", "/webreporter/customer/displaysettings", "{\"showPhone\":false,\"showEmail\":true}").status);
        signIn();
        http("POST", "/webreporter/customer/displaysettings", "{\"showPhone\":false,\"showEmail\":true}");
        assertEquals("{\"showPhone\":false,\"showEmail\":true}", http("GET", "/webreporter/customer/displaysettings", null).body);
        // With showPhone false, the list sends mfrPhone as null instead of the seeded number.
        assertTrue(new JSONArray(http("GET", "/webreporter/customer/mfrlist", null).body).getJSONObject(0).isNull("mfrPhone"));
        // Turns the phone back on for later requests.
        http("POST", "/webreporter/customer/displaysettings", "{\"showPhone\":true,\"showEmail\":true}");
    }

    @Test
    public void reportAccessFollowsTheUsersMenus() throws Exception {
        signIn();
        assertTrue(http("GET", "/webreporter/hasSrAccess?reportId=501", null).body.contains("true"));
        assertTrue(http("GET", "/webreporter/hasSrAccess?reportId=502", null).body.contains("false"));
        // The id 1 or 1=1, sent URL-encoded, must match no menu row and answers false.
        assertTrue(http("GET", "/webreporter/hasSrAccess?reportId=1%20or%201=1", null).body.contains("false"));
        // Reports in sr_report_base that the user's menus lack: here only 502.
        assertEquals("[502]", new JSONObject(http("GET", "/webreporter/nonAccessibleReports", null).body).getJSONArray("nonAccessibleReports").toString());
    }

    @Test
    public void licenceServicesAnswerWhileNoLicenceIsActive() throws Exception {
        // Without an active licence, initlicense answers 500 with this message as its body.
        Response init = http("GET", "/webreporter/initlicense", null);
        assertEquals(500, init.status);
        assertEquals("No active add-on license found", init.body);
        // Both add-ons are asked for at once: their users add up to 2 + 5 = 7, and availability is
        // false because 806 is NO, which the description names.
        JSONObject info = new JSONObject(http("GET", "/webreporter/addOnInfo", null, "skewCode", "553,806").body);
        assertFalse(info.getBoolean("availability"));
        assertEquals(7, info.getInt("noOfUsers"));
        assertEquals("License is not active for Rep app", info.getString("description"));
        // 553 is YES in the seed, yet regenerating its OTP is refused as invalid; 999 has no row
        // in med_addon_lic_mast at all.
        JSONObject otp = new JSONObject(http("GET", "/webreporter/reGenOTP", null, "skewCode", "553").body);
        assertFalse(otp.getBoolean("generated"));
        assertEquals("License details are invalid for Catalog", otp.getString("reason"));
        assertEquals("you don't have the license", new JSONObject(http("GET", "/webreporter/reGenOTP", null, "skewCode", "999").body).getString("reason"));
        // an active add-on while the licence service cannot be reached
        PostUserTest.addOn("907", "ORD-907", true);
        // Nothing is expected to listen on port 1 here, so the licence service call fails and the
        // reason reports it.
        TestApp.sql("update project_properties set PROP_VALUE = 'http://127.0.0.1:1/' where PROP_NAME = 'ECOMMERCE_SAM_URL'");
        otp = new JSONObject(http("GET", "/webreporter/reGenOTP", null, "skewCode", "907").body);
        assertFalse(otp.toString(), otp.getBoolean("generated"));
        assertTrue(otp.getString("reason").startsWith("Unable to regenerate the OTP now"));
    }

    @Test
    public void mailServerConfigIsSavedEncryptedAndATestMailIsSent() throws Exception {
        signIn();
        String config = "{\"serverName\":\"127.0.0.1\",\"portNumber\":" + smtp.getSmtp().getPort() + ",\"isAuthRequired\":true,"
                + "\"userName\":\"mailer\",\"password\":\"s3cret\",\"fromMailId\":\"wr@shop.in\",\"emailStatus\":true}";
        assertTrue(http("POST", "/webreporter/mailserver/saveconfig", config).body.contains("updated successfully"));
        // The stored password must differ from the plain text; getconfig below turns it back into
        // s3cret.
        assertNotEquals("s3cret", DatabaseUtil.getProjectProperty("SMTP_AUTH_PWD"));
        JSONObject read = new JSONObject(http("GET", "/webreporter/mailserver/getconfig", null).body);
        assertEquals("s3cret", read.getString("password"));
        assertTrue(read.getBoolean("emailStatus"));
        String test = "{\"serverName\":\"127.0.0.1\",\"portNumber\":" + smtp.getSmtp().getPort() + ",\"isAuthRequired\":false,\"toMailId\":\"owner@shop.in\"}";
        // The test mail request gives no sender, yet the mail arrives from the saved fromMailId.
        assertTrue(http("POST", "/webreporter/mailserver/testmail", test).body.contains("Test mail sent successfully"));
        assertEquals("wr@shop.in", smtp.getReceivedMessages()[0].getFrom()[0].toString());
        // saved again with the password left blank: the saved one stays in use
        assertTrue(http("POST", "/webreporter/mailserver/saveconfig", config.replace("s3cret", "")).body.contains("updated successfully"));
        // SetupConfig is read directly: with parent loader priority the web application runs on
        // this class path and shares this static field.
        assertEquals("s3cret", SetupConfig.defaultSendMailConfig.SMTP_AUTH_PWD);
        assertTrue(SetupConfig.defaultSendMailConfig.SMTP_AUTH_REQUIRED);
    }

    @Test
    public void peerGroupDetailsComeFromTheShop() throws Exception {
        signIn();
        // updatedetails builds the details from med_shop_mast, with licence LIC1 plus -WR and
        // customer id C100 as the phone number, and stores the licence in PEER_LIC_NUMBER.
        assertTrue(http("GET", "/webreporter/peergroup/updatedetails", null).body.contains("success"));
        JSONObject details = new JSONObject(http("GET", "/webreporter/peergroup/getdetails", null).body);
        assertEquals("LIC1-WR", details.getString("licenseNumber"));
        assertEquals("C100", details.getString("phoneNumber"));
        assertEquals("LIC1-WR", DatabaseUtil.getProjectProperty("PEER_LIC_NUMBER"));
        // The WAN address lookup cannot connect through the closed proxy port set in up(); the
        // answer still names customer C100 as not registered.
        JSONObject port = new JSONObject(http("GET", "/webreporter/peergroup/checkPortStatus", null).body);
        assertEquals("Customer C100 is not registered", port.getString("message"));
    }

    @Test
    public void productVersionsAndProperties() throws Exception {
        // Requested-With 805 marks the request as coming from the app.
        JSONObject versions = new JSONObject(http("GET", "/webreporter/ProductVersionList", null, "Requested-With", "805").body);
        assertEquals("RayMedi", versions.getString("baseProductName"));
        assertEquals("1.0", versions.getString("minAppVersion"));
        // The build date must read as a year 20xx, then month, day and a 24-hour time.
        assertTrue(versions.getString("webReporterBuildDate"), versions.getString("webReporterBuildDate").matches("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        JSONArray addOns = versions.getJSONArray("addOnVersions");
        // Only add-on 553 has a MED_ADDON_SUPPORT_DTL row, giving version 2.1; of its verticals 1
        // and 2, Pharmacy is expected first under notSupportedVerticals.
        assertEquals(1, addOns.length());
        assertEquals("2.1", addOns.getJSONObject(0).getString("version"));
        assertEquals("Pharmacy", addOns.getJSONObject(0).getJSONArray("notSupportedVerticals").getJSONObject(0).getString("name"));
        // LLT_VALIDITY_DAYS is not set in up(), so this value comes from the database as created.
        assertEquals("30", new JSONObject(http("GET", "/webreporter/propValue", null, "propName", "LLT_VALIDITY_DAYS").body).getString("propValue"));
    }
}
