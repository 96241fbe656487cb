/*
 * Drives the Struts screens over HTTP through TestApp, started once for the class, with a
 * GreenMail SMTP server on a dynamic port set as the default mail configuration so sent reports
 * can be read back. A request that carries signIn headers starts a session; later requests without
 * headers act as that user, which is why signIn only fetches index.do and throws the page away.
 * Several tests change static state shared with the rest of the run, such as the smart report
 * flag, the menu tree and the default from-date, and reset only the smart report flag. Each screen
 * test asserts on the HTML text or on the rows the action writes.
 */
package com.rennero.raymedi.webreporter.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.sql.Connection;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.Menu;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.commonweb.util.CommonWebFilterCodeGenerator;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.util.AuthUtil;
import com.rennero.raymedi.webreporter.util.WebHQUtil;
import com.rennero.testsupport.TestApp;

/** The Struts screens through the real web.xml and struts-config.xml (RPOS7, no add-on licence). */
public class StrutsScreensTest {

    /**
     * Captures the mail the emailReport test sends.
     */
    private static GreenMail smtp;

    @BeforeClass
    public static void up() throws Exception {
        TestApp.configure();
        TestApp.start();
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // Points every later send at the local GreenMail port, with empty user and password.
        SetupConfig.defaultSendMailConfig = new SendMailConfig("127.0.0.1", "", "", smtp.getSmtp().getPort(), false, false);
    }

    @AfterClass
    public static void down() throws Exception {
        smtp.stop();
        TestApp.stop();
    }

    /**
     * Extra headers go as name and value pairs; signIn returns one such pair, which the iPhone
     * test spreads into two arguments.
     */
    private static String get(String path, String... headers) throws Exception {
        return TestApp.http("GET", path, null, headers).body;
    }

    private static String post(String path, String form) throws Exception {
        return TestApp.http("POST", path, form).body;
    }

    private static void signIn(String user) throws Exception {
        get("/index.do", TestApp.signIn(user));
    }

    @Test
    public void indexForwardsBySmartReportAndDeviceFlags() throws Exception {
        assertTrue(get("/index.do", TestApp.signIn("admin")).contains("<h1>RayMedi WebReporter</h1>"));
        // The flag is static, so the finally block resets it to keep other tests on the plain
        // index page.
        InitWebReporterServlet.smartReportsEnabled = true;
        try {
            assertTrue(get("/index.do").contains("(smart reports)"));
            String[] iphone = TestApp.signIn("admin");
            // An iPhone user agent with Mobile marks the session mobile, so the page shows both
            // flags.
            assertTrue(get("/index.do", iphone[0], iphone[1], "User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0) Mobile")
                    .contains("(smart reports, mobile)"));
        } finally {
            InitWebReporterServlet.smartReportsEnabled = false;
        }
        // No user agent is sent here, yet the page still says mobile, so the device flag stays in
        // the session from the sign-in above.
        assertTrue(get("/index.do").contains("(mobile)"));
    }

    @Test
    public void userWithoutTheMenuIsDeniedButReachesTheAlwaysAllowedPages() throws Exception {
        assertTrue(get("/home.do", TestApp.signIn("admin")).contains("<h1>Home</h1>"));
        // rep1 lacks the Home menu and gets the denial page, yet index.do, which is always
        // allowed, still works in that session.
        assertTrue(get("/home.do", TestApp.signIn("rep1")).contains("Access denied"));
        assertTrue(get("/index.do").contains("<h1>RayMedi WebReporter</h1>"));
    }

    @Test
    public void accessCheckFollowsPopUpLinksAndKeepsFirstTabsWithoutAllowedReports() throws Exception {
        // rep2 gets menu 900 as an exceptional menu, whose code name '901' matches the Sales
        // report id.
        TestApp.sql("insert into RSM_EMPLOYEE_MASTER (REM_EMP_ID, REM_EMP_USERID) values (9, 'rep2')",
                "insert into MED_REPORT_BASE (MRB_ID, MRB_NAME) values (901, 'Sales')",
                "insert into RSM_MENU_MASTER (RSM_MENU_ID, RSM_MENU_CODE_NAME) values (900, '901')",
                "insert into RSM_EXCEPTIONAL_MENUS (REM_EMP_ID, REM_MENU_ID) values (9, 900)");
        // Builds tab 900, marked #firsttab#, whose only child is report 902, which rep2 is not
        // given.
        Menu report = new Menu();
        report.setMenuId(902);
        report.setMenuURL("commonReport.do?reportid=902");
        Menu tab = new Menu();
        tab.setMenuId(900);
        tab.setMenuURL("#firsttab#");
        tab.setChildMenu(new LinkedHashMap<Integer, Menu>());
        tab.getChildMenu().put(902, report);
        // menuTree is static, so this tab stays in it for later tests.
        WebHQUtil.menuTree.put(900, tab);
        AuthUtil.actionparam_notinitalize = false;

        // The mock session stores attributes in this map, so what initializeUserAuthAttribute sets
        // can be read back.
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("SWITCH_LOGIN_ID", "rep2");
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute(anyString())).thenAnswer(a -> attributes.get(a.getArgument(0)));
        doAnswer(a -> attributes.put(a.getArgument(0), a.getArgument(1))).when(session).setAttribute(anyString(), any());
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getSession()).thenReturn(session);
        try (Connection con = ConnectionUtil.getConnection()) {
            AuthUtil.initializeUserAuthAttribute(con, request);
        }
        // Tab 900 stays in the user's menus even though its only report is not allowed.
        assertTrue(String.valueOf(attributes.get("USER_M")), ((Map<?, ?>) attributes.get("USER_M")).containsKey(900));
        // The report id is taken from inside the popUp_parm link: 901 is allowed and 902 is
        // refused.
        assertTrue(AuthUtil.isSubMenuAllowed(request, "javascript:popUp_parm('commonReport.do?reportid=901')", "false"));
        assertFalse(AuthUtil.isSubMenuAllowed(request, "javascript:popUp_parm('commonReport.do?reportid=902')", "false"));
    }

    @Test
    public void reportSettingsSaveRowsAndFromDate() throws Exception {
        signIn("admin");
        assertFalse(get("/reportsetting.do").contains("saved"));
        // The from-date comes in as day/month/year and is stored as 2024-03-15.
        String page = post("/reportsetting.do", "submitButton=Save&noofrows=50&dateFilterFrom=Custom&fromdateval=15/03/2024");
        assertTrue(page.contains("The report settings are saved."));
        assertEquals("50", DatabaseUtil.getString("select PROP_VALUE from project_properties where PROP_NAME='NO_ROWS'"));
        assertEquals("Custom", DatabaseUtil.getString("select PROP_VALUE from project_properties where PROP_NAME='FROM_DATE'"));
        assertEquals("2024-03-15", DatabaseUtil.getString("select PROP_VALUE from project_properties where PROP_NAME='FROM_DATE_VALUE'"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Saving also updates the static DEFAULT_FROM_DATE used by the report filters.
        assertEquals("2024-03-15", day.format(CommonWebFilterCodeGenerator.DEFAULT_FROM_DATE));
        String reopened = get("/reportsetting.do"); // shows what is saved, so a plain Save keeps it
        assertTrue(reopened, reopened.contains("<option value=\"50\" selected>") && reopened.contains("<option value=\"Custom\" selected>")
                && reopened.contains("value=\"15/03/2024\"") && !reopened.contains("<option value=\"25\" selected>"));

        // Month moves the default to the first of this month; the blank fromdateval leaves
        // FROM_DATE_VALUE as it was.
        post("/reportsetting.do", "submitButton=Save&noofrows=25&dateFilterFrom=Month&fromdateval=");
        Calendar first = Calendar.getInstance();
        // Today with the day set to 1; both sides are compared by day only, so the time of day
        // does not matter.
        first.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(day.format(first.getTime()), day.format(CommonWebFilterCodeGenerator.DEFAULT_FROM_DATE));
        assertEquals("2024-03-15", DatabaseUtil.getString("select PROP_VALUE from project_properties where PROP_NAME='FROM_DATE_VALUE'"));
    }

    @Test
    public void scheduledEmailShowsSavesAndStartsOrStopsTheJob() throws Exception {
        // The seeded sender must appear as the form's prefilled value.
        TestApp.sql("update hq_email_config set HEC_VALUE='hq@shop.test' where HEC_PROP='EMAIL_FROM'");
        signIn("admin");
        assertTrue(get("/schEMailConf.do").contains("value=\"hq@shop.test\""));

        String page = post("/schEMailConf.do", "isSubmit=true&fromEid=from@shop.test&ccEid=cc@shop.test&bccEid=&subject=Daily"
                + "&statusId=ACTIVE&mail_Content=Good+morning");
        assertTrue(page.contains("The e-mail configuration is saved.") && page.contains("Good morning"));
        assertEquals("cc@shop.test", DatabaseUtil.getString("select HEC_VALUE from hq_email_config where HEC_PROP='EMAIL_CC'"));
        assertTrue(CommonSchedulerUtil.isTriggerExists("SCHEDULED_EMAIL_TRIGGER", "DEFAULT"));

        post("/schEMailConf.do", "isSubmit=true&fromEid=from@shop.test&subject=Daily&statusId=INACTIVE&mail_Content=");
        assertEquals("INACTIVE", DatabaseUtil.getString("select HEC_VALUE from hq_email_config where HEC_PROP='EMAIL_STATUS'"));
        assertFalse(CommonSchedulerUtil.isTriggerExists("SCHEDULED_EMAIL_TRIGGER", "DEFAULT"));
    }

    @Test
    public void emailReportRefusesBadAddressesAndSendsTheExportedReport() throws Exception {
        signIn("admin");
        // toEmailId is last so each post can append the address under test.
        String form = "submitButton=Send&reportId=7&exportType=pdf&fromEmailId=shop@shop.test&subject=Sales&message=See+attached&toEmailId=";
        assertTrue(post("/emailReport.do", form).contains("Email id should not be empty!!!"));
        // An address without a dotted domain is refused as improper.
        assertTrue(post("/emailReport.do", form + "someone@shop").contains("Proper Email-id required."));

        assertTrue(post("/emailReport.do", form + "boss@shop.test").contains("The report is sent."));
        // Part 0 of the message holds the text and part 1 the attached exported report.
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Sales", mail.getSubject());
        assertEquals("Report.pdf", ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
        assertEquals("boss@shop.test|admin|Sent Successfully", DatabaseUtil.getString(
                "select EMAIL_TO + '|' + EMAIL_SENT_BY + '|' + EMAIL_STATUS from SEND_REPORT_AUDIT_DTL where EMAIL_REPORT_NAME like '%Report.pdf'"));
        // The audit row's sent date begins with today's date in yyyy-MM-dd form.
        assertTrue(DatabaseUtil.getString("select EMAIL_SENT_DATE from SEND_REPORT_AUDIT_DTL")
                .startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
    }

    @Test
    public void webOrderUploadNeedsTheAddOnLicence() throws Exception {
        // With no add-on licence, the upload screen answers 403 even for admin.
        assertEquals(403, TestApp.http("GET", "/webOrderUpload.do?submitButton=showUpload", null, TestApp.signIn("admin")).status);
    }
}
