package com.rennero.raymedi.common.util;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Plug-in of the report engine that keeps the menus of the custom reports a user
 * saves. The product registers its implementation with
 * CommonReportUtil.setCustomReportInterfaceObject.
 */
public interface CustomReportInterface {

    /** Adds the menu of a saved custom report (paramList: reportId, reportName, actionName). */
    void addMenuConfig(HttpServletRequest request, Hashtable paramList) throws Exception;

    /** Deletes the menus of custom reports (paramList: menuIds). */
    void deleteMenuConfig(HttpServletRequest request, Hashtable paramList) throws Exception;

    /** The query listing the reports the user of the request may see. */
    String getReportListQuery(HttpServletRequest request, Hashtable paramList) throws Exception;
}
