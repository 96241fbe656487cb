/*
 * Drives custom report menus through CustomReportHost as the report engine would call it, and
 * checks the default filter dates that the web filter code generator derives from project
 * properties. setUp seeds base report 101 with a menu entry that employee 7 holds through
 * RSM_EXCEPTIONAL_MENUS. It then initialises the custom report generator before any
 * CustomReportHost call. The user helper builds a mocked request whose session holds employee 7,
 * role 3 and the given profile. All tests share the seeded rows and the static default dates.
 */
package com.rennero.raymedi.webreporter.util;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.CustomReportHost;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.commonweb.util.CommonWebFilterCodeGenerator;
import com.rennero.testsupport.TestApp;

/** Custom report menus through the report engine's calls, and the default filter dates. */
public class ReportEnginePluginsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.configure();
        TestApp.sql("insert into MED_REPORT_BASE (MRB_ID, MRB_NAME) values (101, 'Sales Register')",
                "insert into RSM_MENU_MASTER (RSM_MENU_ID, RSM_MENU_CODE_NAME, RSM_SCREEN_ENABLED) values (1101, '101', 1)",
                "insert into RSM_EXCEPTIONAL_MENUS (REM_EMP_ID, REM_MENU_ID) values (7, 1101)");
        new WebReporterCustomReportGenerator().initialize();
    }

    /**
     * Each call makes fresh mocks; only the session attributes the host reads are stubbed, and
     * profile selects between per-user ("USER") and per-role ("ROLE") menus.
     */
    private static HttpServletRequest user(String profile) {
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute("USER_ID")).thenReturn("7");
        when(session.getAttribute("USER_TYPE")).thenReturn(profile);
        when(session.getAttribute("ROLE_ID")).thenReturn("3");
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getSession()).thenReturn(session);
        return request;
    }

    @Test
    public void customReportMenusAreAddedForTheUserOrRoleAndDeleted() throws Exception {
        // The quote in the name must be stored intact, as the first assertion checks.
        CustomReportHost.saveCustomReport(user("USER"), 90000001, "My O'Sales", "report.do?id=90000001");
        CustomReportHost.saveCustomReport(user("ROLE"), 90000002, "Role sales", "report.do?id=90000002");
        // Id 500 lies below the custom range, so no menu is created for it and the count of custom
        // ids stays at two.
        CustomReportHost.saveCustomReport(user("USER"), 500, "Outside the custom series", "x");
        assertEquals("My O'Sales", DatabaseUtil.getString("select RSM_MENU_NAME from RSM_MENU_MASTER where RSM_MENU_ID = 90000001"));
        assertEquals("2", DatabaseUtil.getString("select count(*) from RSM_MENU_MASTER where RSM_MENU_ID > 90000000"));
        assertEquals("90000002", DatabaseUtil.getString("select RMR_MENU_ID from RSM_MENU_ROLE where RMR_ROLE_ID = 3"));

        CustomReportHost.deleteCustomReports(user("USER"), "90000001");
        // Deleting a user's custom report keeps its exceptional-menu row and sets its state to 0.
        assertEquals("0", DatabaseUtil.getString("select REM_MENU_STATE from RSM_EXCEPTIONAL_MENUS where REM_MENU_ID = 90000001"));
        CustomReportHost.deleteCustomReports(user("ROLE"), "90000002");
        // Deleting a role's custom report removes its role row altogether, so the lookup returns
        // null.
        assertEquals(null, DatabaseUtil.getString("select RMR_MENU_ID from RSM_MENU_ROLE where RMR_ROLE_ID = 3"));
    }

    @Test
    public void reportListHoldsTheBaseReportsOfTheUser() throws Exception {
        // Employee 7's menu code name '101' links to base report 101, so the user sees exactly
        // that report; role 3 holds no menus and gets an empty map.
        assertEquals(Collections.singletonMap("101", "Sales Register"), CustomReportHost.listReports(user("USER")));
        assertEquals(Collections.emptyMap(), CustomReportHost.listReports(user("ROLE")));
    }

    @Test
    public void filterDefaultsComeFromDemoDataAndCustomFromDate() throws Exception {
        TestApp.sql("update project_properties set PROP_VALUE = '2020-03-31' where PROP_NAME = 'DEMO_DATA_TO'",
                "update project_properties set PROP_VALUE = 'Custom' where PROP_NAME = 'FROM_DATE'",
                "update project_properties set PROP_VALUE = '2021-01-15' where PROP_NAME = 'FROM_DATE_VALUE'");
        // initialize reads the properties into the static default dates, so it has to run again
        // after each property change.
        new WebReporterWebFilterCodeGenerator().initialize();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2020-03-31", day.format(CommonWebFilterCodeGenerator.DEFAULT_START_DATE));
        assertEquals("2021-01-15", day.format(CommonWebFilterCodeGenerator.DEFAULT_FROM_DATE));

        TestApp.sql("update project_properties set PROP_VALUE = 'FinYr' where PROP_NAME = 'FROM_DATE'");
        new WebReporterWebFilterCodeGenerator().initialize(); // a restart after the screen saved a period
        Calendar now = Calendar.getInstance();
        // The financial year starts in April: in February 2024 it is 2023 and the expected from
        // date is 2023-04-01, in May 2024 it is 2024.
        int financialYear = now.get(Calendar.MONTH) < Calendar.APRIL ? now.get(Calendar.YEAR) - 1 : now.get(Calendar.YEAR);
        assertEquals(financialYear + "-04-01", day.format(CommonWebFilterCodeGenerator.DEFAULT_FROM_DATE));
    }
}
