/* STAND-IN: for the report engine's side of the custom-report plug-in (the engine is not part
 * of this project). It does what the engine does with the CustomReportInterface the product
 * hands to CommonReportUtil: adds the menu of a custom report the user saves, deletes menus,
 * and lists the reports of the user with the query the plug-in builds. */
package com.rennero.raymedi.common.util;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CustomReportHost {

    public static void saveCustomReport(HttpServletRequest request, int reportId, String reportName, String actionName) throws Exception {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("reportId", reportId);
        params.put("reportName", reportName);
        params.put("actionName", actionName);
        CommonReportUtil.getCustomReportInterfaceObject().addMenuConfig(request, params);
    }

    public static void deleteCustomReports(HttpServletRequest request, String... menuIds) throws Exception {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("menuIds", menuIds);
        CommonReportUtil.getCustomReportInterfaceObject().deleteMenuConfig(request, params);
    }

    /** Report id -> report name of the reports the user may see. */
    public static Map<String, String> listReports(HttpServletRequest request) throws Exception {
        Map<String, String> reports = new LinkedHashMap<String, String>();
        String query = CommonReportUtil.getCustomReportInterfaceObject().getReportListQuery(request, new Hashtable<String, Object>());
        if (query == null) {
            return reports;
        }
        ResultSet rs = DatabaseUtil.getResultSet(query);
        try {
            while (rs.next()) {
                reports.put(rs.getString("MRB_ID"), rs.getString("MRB_NAME"));
            }
        } finally {
            DatabaseUtil.closeResultSet(rs);
        }
        return reports;
    }
}
