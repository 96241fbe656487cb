/*
 * Implements the filter code interface with no report-specific behaviour: initialize delegates to
 * CommonWebFilterCodeGenerator, and every other method returns null for any report.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.FilterCodeInterface;
import com.rennero.raymedi.commonweb.util.CommonWebFilterCodeGenerator;

import javax.servlet.http.HttpServletRequest;

public class WebReporterWebFilterCodeGenerator implements FilterCodeInterface {

	public void initialize() {
		// All setup is left to the shared generator's static initialize.
		CommonWebFilterCodeGenerator.initialize();
	}
	
	public String getWebFilterHtml(HttpServletRequest request, String reportId, String filterName) {
		return null;
	}

	public String getSearchQueryFilter(HttpServletRequest request, String reportId, String searchType, String searchValue) {
		return null;
	}

	public String[] getExportedParamList(String reportId) {
		return null;
	}
}
