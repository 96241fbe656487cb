/*
 * Saves report display settings from a form post and refreshes the in-memory date defaults built
 * from them. On "Save", the row count, date filter keyword and optional custom start date are
 * written to PROJECT_PROPERTIES through one connection. The row count is also copied into
 * SetupConfig. updateDefaultStartDateForDemo then reads DEMO_DATA_TO and FROM_DATE back and sets
 * the static start and from dates on CommonWebFilterCodeGenerator. A FROM_DATE keyword such as
 * Week or FinYr is resolved against the current date. Custom dates are stored as yyyy-MM-dd, which
 * is the form the refresh method parses.
 */
package com.rennero.raymedi.webreporter.action;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.commonweb.forms.ReportForm;
import com.rennero.raymedi.commonweb.util.CommonWebFilterCodeGenerator;
import com.rennero.raymedi.webreporter.base.CoreAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReportSettingAction extends CoreAction {

    private static final Logger logger = Logger.getLogger("ReportSettingAction.class");

    public ReportSettingAction() {
        super();
    }

    @Override
    public ActionForward executeAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        ReportForm reportForm = (ReportForm) form;
        Connection con = null;
        // The picker sends dates as dd/MM/yyyy, while the database stores yyyy-MM-dd.
        SimpleDateFormat UIFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        SimpleDateFormat DBFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // The row count and picker date are echoed back as request attributes on every request, so
        // the page keeps them even when nothing is saved.
        String selectedRowCount = request.getParameter("noofrows");
        String custFormat = request.getParameter("fromdateval");
        request.setAttribute("selectedRowCount", selectedRowCount);
        String datePickerDate = request.getParameter("fromdateval");
        if (datePickerDate == null) {
            datePickerDate = "";
        }

        request.setAttribute("datePickerDate", datePickerDate);

        // Only the "Save" button, compared case-insensitively, writes anything. Other requests
        // just show the page.
        if (reportForm.getSubmitButton() != null
                && "Save".equalsIgnoreCase(reportForm.getSubmitButton())) {
            String selectedFormat = request.getParameter("dateFilterFrom");
            if (selectedFormat != null) {
                request.setAttribute("selectedFormat", selectedFormat);
            }

            // A missing row count is saved as 25.
            if (selectedRowCount == null) {
                selectedRowCount = "25";
            }
            String fromPeriod = request.getParameter("dateFilterFrom");
            try {
                con = ConnectionUtil.getConnection();
                // NO_ROWS is written before the value is parsed. A non-numeric count is stored in
                // the database, but the resulting NumberFormatException then skips the in-memory
                // update and every later step.
                updateProperty(con,
                        "Update Project_Properties Set Prop_Value = ? where Prop_Name = 'NO_ROWS'",
                        selectedRowCount);
                request.setAttribute("sucessup", "sucessup");
                SetupConfig.default_report_numRows = Integer.parseInt(selectedRowCount);
                updateProperty(con,
                        "UPDATE project_properties SET PROP_VALUE=? WHERE PROP_NAME='FROM_DATE'",
                        fromPeriod);
                request.setAttribute("sucessup", "sucessup");
                // The custom date is written only when non-blank. Day/month/year text is reparsed
                // and reformatted as year-month-day. Unparseable text throws, which skips the
                // refresh below.
                if (custFormat != null && custFormat.trim().length() > 0) {
                    custFormat = DBFormat.format(UIFormat.parse(custFormat)).trim();
                    custFormat = custFormat.replaceAll(" 00:00:00", "");
                    updateProperty(con,
                            "UPDATE project_properties SET PROP_VALUE=? WHERE PROP_NAME='FROM_DATE_VALUE'",
                            custFormat);
                    request.setAttribute("sucessup", "sucessup");
                }
                // This runs after the writes, so the static defaults reflect the values just
                // saved.
                updateDefaultStartDateForDemo();
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while processing : ", e);
            } finally {
                try {
                    if (con != null) {
                        con.close();
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while closing connection : ", e);
                }
            }
        }
        return mapping.findForward("default");
    }

    /**
     * Reads DEMO_DATA_TO and FROM_DATE and turns each into a Date on CommonWebFilterCodeGenerator.
     * A static field is replaced only when its property is non-empty and parses, so on any failure
     * the previous value stays.
     */
    public static void updateDefaultStartDateForDemo() {
        ResultSet rs = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        SimpleDateFormat DBFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            // Both lookups are issued before either is read, and all three result sets are closed
            // in the finally block.
            rs = DatabaseUtil.getResultSet("SELECT PROP_VALUE from project_properties where PROP_NAME='DEMO_DATA_TO'");
            rs2 = DatabaseUtil.getResultSet("SELECT PROP_VALUE from project_properties where PROP_NAME='FROM_DATE'");
            if (rs.next()) {
                Date demoDataTo = null;
                String fromDate = rs.getString("PROP_VALUE");
                if (fromDate != null && fromDate.length() > 0) {
                    Calendar sCal = Calendar.getInstance();
                    // DEMO_DATA_TO may carry a " 00:00:00" suffix, which is removed before
                    // splitting into year, month and day.
                    fromDate = fromDate.replaceAll(" 00:00:00", "").trim();
                    String[] frArray = fromDate.split("-");
                    // Calendar months are zero-based, hence the minus one. Only the date fields
                    // are set, so the time of day from getInstance is kept.
                    sCal.set(Integer.parseInt(frArray[0]), (Integer.parseInt(frArray[1]) - 1), Integer.parseInt(frArray[2]));
                    demoDataTo = sCal.getTime();
                }
                if (demoDataTo != null) {
                    CommonWebFilterCodeGenerator.DEFAULT_START_DATE = demoDataTo;
                }
            }
            if (rs2.next()) {
                Date defaultFromDate = null;
                String fromDate = rs2.getString("PROP_VALUE");
                if (fromDate != null && fromDate.length() > 0) {
                    Calendar sCal = Calendar.getInstance();
                    fromDate = fromDate.trim();
                    String actualFromDate = fromDate;
                    Date now = new Date();
                    Calendar cal = Calendar.getInstance();
                    // The stored keyword is matched case-insensitively and replaced by a
                    // yyyy-MM-dd string for the current date. DAY_OF_WEEK counts Sunday as 1, so
                    // weeks here start on Sunday.
                    if ("Today".equalsIgnoreCase(actualFromDate)) {
                        fromDate = DBFormat.format(now);
                    } else if ("Week".equalsIgnoreCase(actualFromDate)) {
                        // Subtracting DAY_OF_WEEK − 1 days lands on this week's Sunday. On a
                        // Wednesday (4) that is 3 days back.
                        cal.add(Calendar.DAY_OF_WEEK, -cal.get(Calendar.DAY_OF_WEEK) + 1);
                        fromDate = DBFormat.format(cal.getTime());
                    } else if ("Month".equalsIgnoreCase(actualFromDate)) {
                        cal.add(Calendar.DAY_OF_MONTH, -cal.get(Calendar.DAY_OF_MONTH) + 1);
                        fromDate = DBFormat.format(cal.getTime());
                    } else if ("LastWeek".equalsIgnoreCase(actualFromDate)) {
                        // Subtracting DAY_OF_WEEK + 6 days lands on the previous week's Sunday. On
                        // a Wednesday (4) that is 10 days back.
                        cal.add(Calendar.DAY_OF_WEEK, -(cal.get(Calendar.DAY_OF_WEEK) + 6));
                        fromDate = DBFormat.format(cal.getTime());
                    } else if ("LastMonth".equalsIgnoreCase(actualFromDate)) {
                        // The month is stepped back first, then the day is moved to the first,
                        // giving the first day of the previous month.
                        cal.add(Calendar.MONTH, -1);
                        cal.add(Calendar.DAY_OF_MONTH, -cal.get(Calendar.DAY_OF_MONTH) + 1);
                        fromDate = DBFormat.format(cal.getTime());
                    } else if ("LastYear".equalsIgnoreCase(actualFromDate)) {
                        cal.add(Calendar.YEAR, -1);
                        cal.add(Calendar.DAY_OF_YEAR, -cal.get(Calendar.DAY_OF_YEAR) + 1);
                        fromDate = DBFormat.format(cal.getTime());
                    } else if ("CalYr".equalsIgnoreCase(actualFromDate)) {//----To handle Year toDate ----//
                        cal.add(Calendar.DAY_OF_YEAR, -cal.get(Calendar.DAY_OF_YEAR) + 1);
                        fromDate = DBFormat.format(cal.getTime());
                    } else if ("FinYr".equalsIgnoreCase(actualFromDate)) {//--To handle FY toDate--//
                        // The result is the most recent April 1. In February, where MONTH is 1 and
                        // so below 3, the previous year's April 1 is used.
                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        fromDate = year + "-04-" + "01";
                        if (month < 3) {
                            fromDate = (year - 1) + "-04-" + "01";
                        }
                    } else if ("LastYearFT".equalsIgnoreCase(actualFromDate)) {

                        // The FT variants are rolling windows ending today: one year, 30 days and
                        // 7 days back, not calendar-aligned periods.
                        cal.add(Calendar.YEAR, -1);

                        fromDate = DBFormat.format(cal.getTime());
                    } else if ("LastMonthFT".equalsIgnoreCase(actualFromDate)) {

                        cal.add(Calendar.DAY_OF_MONTH, -30);

                        fromDate = DBFormat.format(cal.getTime());
                    } else if ("LastWeekFT".equalsIgnoreCase(actualFromDate)) {

                        cal.add(Calendar.DAY_OF_WEEK, -7);

                        fromDate = DBFormat.format(cal.getTime());
                    } else if ("Custom".equalsIgnoreCase(actualFromDate)) {
                        // Custom reads FROM_DATE_VALUE, which the Save path stores as yyyy-MM-dd.
                        // If that row is missing, fromDate stays "Custom" and the parse below
                        // throws.
                        rs3 = DatabaseUtil.getResultSet("SELECT PROP_VALUE from project_properties where PROP_NAME='FROM_DATE_VALUE'");
                        if (rs3.next()) {
                            fromDate = rs3.getString("PROP_VALUE");
                        }
                    }
                    // Any value not matched above is parsed as is, so it must already be
                    // yyyy-MM-dd.
                    String[] frArray = fromDate.split("-");
                    sCal.set(Integer.parseInt(frArray[0]), (Integer.parseInt(frArray[1]) - 1), Integer.parseInt(frArray[2]));
                    defaultFromDate = sCal.getTime();
                }
                if (defaultFromDate != null) {
                    CommonWebFilterCodeGenerator.DEFAULT_FROM_DATE = defaultFromDate;
                }
            }
        } catch (Exception e) {
            // Any parse or query failure lands here, after DEFAULT_START_DATE may already have
            // been updated.
            logger.log(Level.SEVERE, " Exception ", e);
        } finally {
            if (rs != null) {
                DatabaseUtil.closeResultSet(rs);
            }
            if (rs2 != null) {
                DatabaseUtil.closeResultSet(rs2);
            }
            if (rs3 != null) {
                DatabaseUtil.closeResultSet(rs3);
            }
        }

        try {
            // This lookup runs in its own try block, so it runs even when the date refresh above
            // failed.
            rs = DatabaseUtil.getResultSet("SELECT PROP_VALUE from project_properties where PROP_NAME='DEMO_DATA_INFO'");
            if (rs.next()) {
                "".equals(rs.getString("PROP_VALUE"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while : ", e);
        } finally {
            if (rs != null) {
                DatabaseUtil.closeResultSet(rs);
            }
        }
    }

    // Runs a single-parameter update statement with the given value bound
    private static void updateProperty(Connection con, String sql, String value) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            ps.setString(1, value);
            ps.executeUpdate();
        } finally {
            // The statement is closed even when executeUpdate throws, and the connection is left
            // open for the caller's next update.
            ps.close();
        }
    }
}
