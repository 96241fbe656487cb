package com.rennero.raymedi.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Settings and helpers of the report module.
 */
public class CommonReportUtil {

    /** True when the running application is WebReporter. */
    public static boolean isWebReporter = false;

    /** The account type of the reports (project property ACCOUNT_TYPE_VALUE). */
    public static int REPORT_ACC_TYPE_VALUE = 0;

    /** The retail outlet of the reports when the session names none. */
    public static int DEFAULT_WR_RETAIL_OUTLET_ID = 1;

    private static CustomReportInterface customReportInterface;

    /** Keeps the product's plug-in for custom report menus. */
    public static void setCustomReportInterfaceObject(CustomReportInterface customReport) {
        customReportInterface = customReport;
    }

    /** The plug-in for custom report menus, or null before one is set. */
    public static CustomReportInterface getCustomReportInterfaceObject() {
        return customReportInterface;
    }

    /** The value, or null when it is null or blank. */
    public static String getNullCheckedValue(String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        return value;
    }

    /** The value, or null when it is null, blank or one of nullValues (case ignored). */
    public static String getNullCheckedValue(String value, String[] nullValues) {
        String checked = getNullCheckedValue(value);
        if (checked != null && nullValues != null) {
            for (String nullValue : nullValues) {
                if (checked.trim().equalsIgnoreCase(nullValue)) {
                    return null;
                }
            }
        }
        return checked;
    }

    /**
     * An XML record of the report as the request shows it: the report, the action
     * done on it, the user, the time and the request parameters (passwords left out).
     */
    public static String getReportSnapShotXML(HttpServletRequest request, String retailOutletId, String action,
            String reportId, int version) {
        StringBuilder xml = new StringBuilder(512);
        xml.append("<ReportSnapShot version=\"").append(version).append("\">");
        appendElement(xml, "reportId", reportId);
        appendElement(xml, "retailOutletId", retailOutletId);
        appendElement(xml, "action", action);
        appendElement(xml, "user", (String) request.getSession().getAttribute("LOGIN_ID"));
        appendElement(xml, "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        xml.append("<params>");
        List<String> names = new ArrayList<String>(request.getParameterMap().keySet());
        Collections.sort(names);
        for (String name : names) {
            if (name.toLowerCase(Locale.ENGLISH).contains("password")) {
                continue;
            }
            for (String value : request.getParameterValues(name)) {
                xml.append("<param name=\"").append(escape(name)).append("\">").append(escape(value)).append("</param>");
            }
        }
        xml.append("</params>");
        xml.append("</ReportSnapShot>");
        return xml.toString();
    }

    private static void appendElement(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
