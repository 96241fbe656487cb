/*
 * Exercises the web.xml filters, partly over HTTP against the running test application and partly
 * by calling filter instances directly with Mockito mocks. The class setup seeds one employee,
 * menus by user and by role, short and ordinary reports, the shop's customer ID and allowed
 * origin, an add-on licence row and two service tokens. It then starts the application once for
 * all tests. The tests share that data, so those that change it, such as the menu mode or an extra
 * login row, restore or delete it.
 */
package com.rennero.raymedi.webreporter.util;

import static com.rennero.testsupport.TestApp.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.TestApp;
import com.rennero.testsupport.TestApp.Response;

/** The filters of web.xml: user details, add-on licence, CORS, short reports, long lived tokens (Expires: WebReporterServletsTest). */
public class WebReporterFiltersTest {

    /**
     * A phone User-Agent, so the filter marks the session as mobile.
     */
    private static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 Mobile/15E148";

    @BeforeClass
    public static void up() throws Exception {
        TestApp.configure();
        // Seeds data the tests read back: employee 7 is admin in role 1, and menus are chosen per
        // user. Of the two reports, 501 is a short report and 502 is not; add-on 806 has a licence
        // row but 805 has none. One token expires in five days and the other has already expired.
        TestApp.sql("insert into RSM_EMPLOYEE_MASTER (REM_EMP_ID, REM_EMP_USERID, REM_ROLE_ID) values (7, 'admin', 1)",
                "insert into rsm_config values ('USER')",
                "insert into WR_USER_MENUS (userid, menu_id, menu_name, parent_id, reportid, ReportSequence) values "
                        + "(7, 1, 'Sales', 0, 0, 1), (7, 2, 'Daily sales', 1, 501, 2), (7, 3, 'Stock', 1, 502, 3)",
                "insert into WR_ROLE_MENUS (userid, menu_id, menu_name, parent_id, reportid, ReportSequence) values (1, 4, 'Margins', 1, 601, 4)",
                "insert into sr_report_base values (501, 'Daily sales', 1, 1, 0), (502, 'Stock', 1, 0, 1)",
                "insert into MED_REPORT_BASE (MRB_ID, MRB_NAME, mrb_isshortrpt) values (501, 'Daily sales', 1), (502, 'Stock', 0)",
                "update med_shop_mast set MSM_CUSTOMERID = 'c42'",
                "update project_properties set PROP_VALUE = 'raymedi.in' where PROP_NAME = 'ACCESS_ALLOW_ORIGINS'",
                "insert into med_addon_lic_mast (addon_prod_code, ADDON_PRODUCT_NAME, addon_status, ADDON_LIC_DATA) values (806, 'Rep app', 'YES', 'made-up')",
                "insert into llt_auth_master values ('810', 'admin', 'valid-token', dateadd(day, 5, current_date), 'A', now(), now()), "
                        + "('810', 'admin', 'old-token', '2020-01-01', 'A', now(), now())");
        TestApp.start();
    }

    @AfterClass
    public static void down() throws Exception {
        TestApp.stop();
    }

    @Test
    public void genericFilterPutsTheSignedInUserAndDeviceInTheSession() throws Exception {
        // signIn returns a header name and value, passed on as one header pair.
        String[] signIn = TestApp.signIn("admin");
        Response menu = http("GET", "/SrMenuServlet", null, signIn[0], signIn[1], "User-Agent", IPHONE);
        // the user's menu (USER_ID from the login) as a phone sees it (IS_MOBILE from the User-Agent)
        assertTrue(menu.body, menu.body.contains("Stock") && !menu.body.contains("Daily sales"));
        // The filter records each sign-in in WEBREPORTER_LOGIN_INFO.
        assertEquals("admin", DatabaseUtil.getString("select LOGIN_ID from WEBREPORTER_LOGIN_INFO"));
        // a session begun on NetTrade's /req/ gets the user's details too: with menus by role, the role's
        TestApp.sql("update rsm_config set rc_value = 'ROLE'");
        try {
            http("GET", "/req/registerIP", null, TestApp.signIn("admin"));
            // Report 601 appears only in role 1's menus, so true shows that the session built on
            // /req/ took the role's menus.
            assertTrue(http("GET", "/webreporter/hasSrAccess?reportId=601", null).body.contains("true"));
        } finally {
            // Restores per-user menus whatever happens, since the other tests expect them.
            TestApp.sql("update rsm_config set rc_value = 'USER'");
        }
    }

    @Test
    public void screensAskTheBrowserToSignInAndServicesAnswerThemselves() throws Exception {
        // Clears the test client's sign-in so the requests below go without credentials.
        TestApp.signOut();
        Response anonymous = http("GET", "/home.do", null);
        assertEquals(401, anonymous.status);
        // Screens answer 401 with a Basic challenge for the WebReporter realm, so the browser asks
        // for a sign-in.
        assertTrue(anonymous.header("WWW-Authenticate"), anonymous.header("WWW-Authenticate").startsWith("basic realm=\"WebReporter\""));
        assertEquals(401, http("GET", "/", null).status);
        assertEquals(401, http("POST", "/reportsetting.do", "submitButton=Save&noofrows=10").status);
        assertEquals(401, http("GET", "/home.do", null, "Authorization", "Basic YWRtaW46d3Jvbmc=").status); // admin:wrong
        // Services answer without a sign-in instead of sending a challenge.
        assertEquals(200, http("GET", "/webreporter/ProductVersionList", null).status);
        assertTrue(http("GET", "/req/registerIP", null).status != 401);
        assertTrue(http("GET", "/home.do", null, TestApp.signIn("admin")).body.contains("User: admin"));
    }

    @Test
    public void genericFilterTakesAUserWhoseLoginHasAQuote() throws Exception {
        // The doubled quote is SQL escaping; the login stored is a single quote inside the name.
        TestApp.sql("insert into RSM_EMPLOYEE_MASTER (REM_EMP_ID, REM_EMP_USERID, REM_ROLE_ID) values (8, 'd''souza', 1)",
                "insert into WR_USER_MENUS (userid, menu_id, menu_name, parent_id, reportid, ReportSequence) values (8, 5, 'Daily sales', 0, 501, 1)");
        Response menu = http("GET", "/SrMenuServlet", null, TestApp.signIn("d'souza"));
        assertTrue(menu.body, menu.body.contains("Daily sales"));
        // Exactly one login row must exist for this user, so the quoted login was recorded once
        // and intact.
        assertEquals("1", DatabaseUtil.getString("select count(*) from WEBREPORTER_LOGIN_INFO where LOGIN_ID = 'd''souza'"));
        // Removes the row so other tests that count login rows see only their own.
        TestApp.sql("delete from WEBREPORTER_LOGIN_INFO where LOGIN_ID = 'd''souza'");
    }

    @Test
    public void genericFilterTakesAnAppLoginFromTheUsernameParameterWithItsPassword() throws Exception {
        // an app's Login request (Requested-With) as it arrives once LicenseFilter has found its add-on licensed
        for (String password : new String[] {"admin", "wrong"}) {
            // Fresh mocks on each pass keep the verify calls for one password apart from the
            // other.
            HttpServletRequest request = mock(HttpServletRequest.class);
            HttpSession session = mock(HttpSession.class);
            when(request.getSession()).thenReturn(session);
            when(request.getRequestURI()).thenReturn("/WebReporter/webreporter/Login");
            when(request.getHeader("Requested-With")).thenReturn("805");
            when(request.getParameter("username")).thenReturn("admin");
            when(request.getParameter("password")).thenReturn(password);
            if ("wrong".equals(password)) {
                // A wrong password makes the container's login throw, which the filter must take
                // as a refused sign-in.
                doThrow(new ServletException("refused")).when(request).login("admin", "wrong"); // as the container's sign-in
            }
            new GenericFilter().doFilter(request, mock(HttpServletResponse.class), mock(FilterChain.class));
            if ("admin".equals(password)) {
                verify(session).setAttribute("LOGIN_ID", "admin");
                verify(session).setAttribute("USER_ID", "7");
            } else {
                // After a refused sign-in no login is put in the session.
                verify(session, never()).setAttribute("LOGIN_ID", "admin");
            }
        }
    }

    @Test
    public void filtersPassOnTheFailureOfTheRequest() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpSession session = mock(HttpSession.class);
        when(request.getSession()).thenReturn(session);
        when(session.getAttribute("LOGIN_ID")).thenReturn("admin");
        when(request.getRequestURI()).thenReturn("/WebReporter/home.do");
        FilterChain failing = mock(FilterChain.class);
        // The chain throws an unchecked exception, which every filter must pass on wrapped in a
        // ServletException with it as the cause.
        doThrow(new IllegalStateException("broken")).when(failing).doFilter(any(), any());
        for (Filter filter : new Filter[] {new GenericFilter(), new LicenseFilter(), new ExpiresFilter()}) {
            try {
                filter.doFilter(request, mock(HttpServletResponse.class), failing);
                fail(filter + " answered as if the request had worked");
            } catch (ServletException expected) {
                assertEquals("broken", expected.getCause().getMessage());
            }
        }
    }

    @Test
    public void licenseFilterPassesBaseRequestsAndRefusesUnlicensedAddOns() throws Exception {
        assertEquals(200, http("GET", "/MenuServlet", null, TestApp.signIn("admin")).status);
        // Add-on 805 has no licence row, so the filter refuses it with 403 and names the add-on
        // code.
        Response none = http("GET", "/MenuServlet", null, "Requested-With", "805");
        assertEquals(403, none.status);
        assertTrue(none.body, none.body.contains("License not available for the add-on 805"));
        // Add-on 806 has a row, but its licence data does not validate, so the message names the
        // product from the row.
        Response invalid = http("GET", "/MenuServlet", null, "Requested-With", "806");
        assertEquals(403, invalid.status);
        assertTrue(invalid.body, invalid.body.contains("License details are invalid for Rep app"));
    }

    @Test
    public void corsFilterAllowsTheShopsOrigin() throws Exception {
        // The allowed origin is built from the shop's customer ID as a subdomain of the
        // ACCESS_ALLOW_ORIGINS value.
        assertEquals("http://c42.raymedi.in", http("GET", "/webreporter/item", null).header("Access-Control-Allow-Origin"));
    }

    @Test
    public void shortReportFilterLetsOnlyShortReportsThrough() throws Exception {
        Response other = http("GET", "/shortreport/view?reportId=502", null);
        assertEquals(403, other.status);
        assertTrue(other.body.contains("The requested report is not a short report"));
        // 404 rather than 403 shows the filter let short report 501 through and only the path
        // itself was not found.
        assertEquals(404, http("GET", "/shortreport/view?reportId=501", null).status);
    }

    @Test
    public void lltAuthFilterChecksTheServiceToken() throws Exception {
        // With no token header the request is refused with 403; a token that is unknown or expired
        // gets 401.
        assertEquals(403, http("GET", "/webreporter/item", null).status);
        assertEquals(401, http("GET", "/webreporter/item", null, "X-Service-Auth-Token", "unknown").status);
        assertEquals(401, http("GET", "/webreporter/item", null, "X-Service-Auth-Token", "old-token").status);
        Response valid = http("GET", "/webreporter/item", null, "X-Service-Auth-Token", "valid-token");
        assertEquals(200, valid.status);
        // After the expired token is refused, its row is expected to no longer appear exactly
        // once.
        assertFalse(DatabaseUtil.getString("select count(1) from llt_auth_master where llt_auth_token = 'old-token'").equals("1"));
    }
}
