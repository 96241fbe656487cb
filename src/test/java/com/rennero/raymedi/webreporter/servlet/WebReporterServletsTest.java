/*
 * Integration tests of several servlets, a filter and the session listener on one started app.
 * They cover role menus, report menus, company switching, relaying to TrueAlert through /forward
 * with its cache headers, and cleanup when a session ends. One local HTTP server takes TrueAlert's
 * base URL and answers with what it received. The seeded rows give role 3 a menu tree of two
 * reports, a settings menu with one hidden entry, and one configured company.
 */
package com.rennero.raymedi.webreporter.servlet;

import static com.rennero.testsupport.TestApp.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.InetSocketAddress;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.HttpUtils;
import com.rennero.raymedi.webreporter.webservice.model.AppSessionModel;
import com.rennero.stubs.server.OutsideServer;
import com.rennero.testsupport.TestApp;
import com.rennero.testsupport.TestApp.Response;
import com.sun.net.httpserver.HttpServer;

/** MenuServlet, SrMenuServlet, SetCompanyServlet, RequestForwarder (with ExpiresFilter) and WebSessionListener. */
public class WebReporterServletsTest {

    private static OutsideServer trueAlert;

    @BeforeClass
    public static void up() throws Exception {
        // The extra database list names the company code that WR_COMPANYMAST holds, followed by
        // db.
        TestApp.configure("additional_db_list=c0012023-2024db");
        trueAlert = new OutsideServer(0).start();
        // Reports 501 and 502 differ in the last two values of sr_report_base, and the report
        // menus below show 501 only; Hidden is the wr_menu_master row whose last value is 0.
        TestApp.sql("insert into RSM_EMPLOYEE_MASTER (REM_EMP_ID, REM_EMP_USERID, REM_ROLE_ID) values (7, 'admin', 3)",
                "insert into rsm_config values ('ROLE')",
                "insert into WR_ROLE_MENUS (userid, menu_id, menu_name, parent_id, reportid, ReportSequence) values "
                        + "(3, 1, 'Sales', 0, 0, 1), (3, 2, 'Daily sales', 1, 501, 2), (3, 3, 'Stock', 1, 502, 3)",
                "insert into sr_report_base values (501, 'Daily sales', 1, 1, 0), (502, 'Stock', 1, 0, 1)",
                "insert into wr_menu_master values (10, 'Settings', null, 0, 1), (11, 'Mail server', 'mail.html', 10, 1), (12, 'Hidden', 'x.html', 10, 0)",
                "insert into WR_COMPANYMAST values ('c0012023-2024', 'C001 2023-2024', 'Main Co', '4', 1)",
                "update project_properties set PROP_VALUE = 'http://127.0.0.1:" + trueAlert.getPort() + "/' where PROP_NAME = 'TRUEALERT_BASE_URL'");
        TestApp.start();
    }

    @AfterClass
    public static void down() throws Exception {
        TestApp.stop();
        trueAlert.stop();
    }

    @Test
    public void menuServletAnswersTheRoleMenuAndTheEnabledScreens() throws Exception {
        JSONArray items = new JSONObject(http("GET", "/MenuServlet", null, TestApp.signIn("admin")).body).getJSONArray("items");
        // Role 3's tree from WR_ROLE_MENUS comes first, then the Settings screens, where Hidden is
        // left out.
        assertTrue(items.toString(), items.similar(new JSONArray("[{'name':'Sales','items':[{'name':'Daily sales','reportId':'501'},"
                + "{'name':'Stock','reportId':'502'}]},{'name':'Settings','items':[{'name':'Mail server','url':'mail.html'}]}]")));
    }

    @Test
    public void srMenuServletAnswersTheReportsAScreenMaySee() throws Exception {
        JSONArray reports = new JSONObject(http("GET", "/SrMenuServlet", null, TestApp.signIn("admin")).body).getJSONArray("reports");
        // Only Daily sales is listed, with a url built from its report id.
        assertTrue(reports.toString(), reports.similar(new JSONArray("[{'name':'Sales','menus':[{'name':'Daily sales','reportId':'501',"
                + "'url':'gfc/#/reports/501','productId':'5'}]}]")));
    }

    @Test
    public void srMenuOfASessionWithoutDeviceFlagsIsTheScreensMenu() throws Exception {
        // A mocked session with only USER_TYPE and ROLE_ID set; Mockito answers null for every
        // other attribute.
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute("USER_TYPE")).thenReturn("ROLE");
        when(session.getAttribute("ROLE_ID")).thenReturn("3");
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getSession()).thenReturn(session);
        try (Connection con = ConnectionUtil.getConnection()) {
            String reports = SrMenuServlet.getNewMenu(con, request).toString();
            assertTrue(reports, reports.contains("Daily sales") && !reports.contains("Stock"));
        }
    }

    @Test
    public void forwardedAnswerWithoutABodyKeepsItsStatus() throws Exception {
        // A JDK HttpServer on a free port answers 204 with length -1, which sends no body at all.
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", ex -> {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        noContent.start();
        try {
            assertEquals(204, HttpUtils.getResponse("http://127.0.0.1:" + noContent.getAddress().getPort() + "/Alert/read", null, null, "GET")
                    .get("responseCode"));
        } finally {
            noContent.stop(0);
        }
    }

    @Test
    public void setCompanyServletChangesOnlyAConfiguredCompany() throws Exception {
        // c0022023-2024 is not in WR_COMPANYMAST, so nothing changes and the status is returned.
        JSONObject unconfigured = new JSONObject(http("POST", "/SetCompanyServlet", "companyTRcode=c0022023-2024", TestApp.signIn("admin")).body);
        assertEquals("returned", unconfigured.getString("status"));
        // With default=true, the configured company is also stored as DEFAULT_COMPANY_CODE, and
        // MenuServlet then reports it as current.
        JSONObject changed = new JSONObject(http("POST", "/SetCompanyServlet", "companyTRcode=c0012023-2024&default=true").body);
        assertEquals("changed", changed.getString("status"));
        assertEquals("C001", DatabaseUtil.getProjectProperty("DEFAULT_COMPANY_CODE"));
        assertEquals("c0012023-2024", new JSONObject(http("GET", "/MenuServlet", null).body).getString("currentCompany"));
    }

    @Test
    public void requestForwarderRelaysToTrueAlert() throws Exception {
        // The /forward prefix is dropped: the local server echoes back the path, query, method and
        // body it got, so the asserts compare them to what was sent.
        Response get = http("GET", "/forward/Alert/alerts?shop=1", null, TestApp.signIn("admin"));
        assertEquals(200, get.status);
        JSONObject got = new JSONObject(get.body);
        assertEquals("/Alert/alerts", got.getString("path"));
        assertEquals("shop=1", got.getString("query"));
        JSONObject posted = new JSONObject(http("POST", "/forward/Alert/alerts", "{\"level\":2}").body);
        assertEquals("POST", posted.getString("method"));
        assertEquals("{\"level\":2}", posted.getString("body"));
    }

    @Test
    public void expiresFilterLetsScriptsBeCached() throws Exception {
        Response script = http("GET", "/forward/Alert/app.js", null, TestApp.signIn("admin")); // a new session's first request
        assertEquals(200, script.status);
        // Expires must hold a four-digit year beginning 20, and max-age 86400 is one day in
        // seconds.
        assertTrue(script.header("Expires"), script.header("Expires").matches(".* 20\\d\\d .*"));
        assertEquals("PUBLIC, max-age=86400, must-revalidate", script.header("Cache-Control"));
    }

    @Test
    public void endingASessionRemovesItsAppSessionAndClosesItsLogin() throws Exception {
        // clerk is not seeded in RSM_EMPLOYEE_MASTER, yet the signed-in request leaves a
        // WEBREPORTER_LOGIN_INFO row whose session id is read next.
        http("GET", "/MenuServlet", null, TestApp.signIn("clerk"));
        String sessionId = DatabaseUtil.getString("select SESSION_ID from WEBREPORTER_LOGIN_INFO where LOGIN_ID = 'clerk'");
        AppSessionModel.active_session.put(sessionId, new AppSessionModel()); // as LicenseFilter records a licensed app's session
        // Ending the session must remove the app session entry and set the login row's
        // LOGOUT_TIME.
        TestApp.endSession(sessionId);
        assertFalse(AppSessionModel.active_session.containsKey(sessionId));
        assertNotNull(DatabaseUtil.getString("select LOGOUT_TIME from WEBREPORTER_LOGIN_INFO where SESSION_ID = '" + sessionId + "'"));
    }
}
