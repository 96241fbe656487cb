package com.rennero.raymedi.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Plug-in of the report engine that gives product specific report filters.
 */
public interface FilterCodeInterface {

    /** The HTML of the filter filterName of the report, or null for the standard one. */
    String getWebFilterHtml(HttpServletRequest request, String reportId, String filterName);

    /** The search condition of the report for the search type and value, or null for the standard one. */
    String getSearchQueryFilter(HttpServletRequest request, String reportId, String searchType, String searchValue);

    /** The names of the parameters the report exports, or null for the standard ones. */
    String[] getExportedParamList(String reportId);
}
