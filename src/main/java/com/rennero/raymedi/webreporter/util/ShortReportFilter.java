/*
 * Guards short-report requests: an HTTP request passes on only when it comes from the local
 * premises and its reportId is in InitWebReporterServlet.shortReports. Otherwise it gets 403, or
 * 500 if either check throws. Admitted requests are stored on the current thread through
 * CurrentThreadUtil before the chain continues, and non-HTTP requests skip every check.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.CurrentThreadUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShortReportFilter implements Filter {
	private static final Logger logger = Logger.getLogger("ShortReportFilter.class");

	public void init(FilterConfig params) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest reqT, ServletResponse resT, FilterChain chain) throws IOException, ServletException {
		try {
			if (reqT instanceof HttpServletRequest) {
				HttpServletRequest req = (HttpServletRequest) reqT;
				HttpServletResponse res = (HttpServletResponse) resT;
				String reportId = req.getParameter("reportId");
				try {
					// Locality is checked first, so a remote request is refused even when its
					// reportId names a short report; a missing reportId is looked up as null.
					if (!AddOnLicenseUtil.isRequestedFromLocal(req)) {
						logger.log(Level.INFO, "Short report is accisible only with the local premises");
						res.sendError(HttpServletResponse.SC_FORBIDDEN, "Short report is accisible only with the local premises");
						return;
					}
					if (!InitWebReporterServlet.shortReports.contains(reportId)) {
						logger.log(Level.INFO, "The requested report is not a short report");
						res.sendError(HttpServletResponse.SC_FORBIDDEN, "The requested report is not a short report");
						return;
					}
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while retriving short reports data ", e);
					res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
					return;
				}

				// Stored only after both checks pass, right before the chain runs.
				CurrentThreadUtil.setHttpServletRequest(req);
			}
			chain.doFilter(reqT, resT);
		} catch (Exception e) {
			logger.log(Level.INFO, "error in generic filter", e);
		}
	}
}
