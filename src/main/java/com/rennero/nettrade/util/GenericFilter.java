/*
 * Servlet filter that, for each HTTP request, stores the container's remote user in the session
 * attribute LOGIN_ID when it is missing. It then registers the request with CurrentThreadUtil
 * before passing it along the chain.
 */
package com.rennero.nettrade.util;

import com.rennero.raymedi.common.util.CurrentThreadUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class GenericFilter implements Filter{
	Logger logger = Logger.getLogger("GenericFilter.class");
	public void init(FilterConfig config) throws ServletException {
		
		
	}
	public void destroy() {

		
	}
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		if(request instanceof HttpServletRequest){
			HttpServletRequest hreq=(HttpServletRequest)request;
			// getSession() creates a session when none exists, so every HTTP request that passes
			// through ends up with one.
			String userid = (String) hreq.getSession().getAttribute("LOGIN_ID");
			if(userid == null) {
				String remoteuser = hreq.getRemoteUser();
				HttpSession session = hreq.getSession();
				session.setAttribute("LOGIN_ID", remoteuser);
				// Marks sessions whose LOGIN_ID was filled here; if getRemoteUser returns null,
				// LOGIN_ID stays null and this block runs again on the next request.
				session.setAttribute("JSESSIONID_GF_INIT", "Init");
			}
			// Set before the chain runs so that later code on the same thread can reach the
			// request; this filter does not clear it afterwards.
			CurrentThreadUtil.setHttpServletRequest(hreq);	
		}
		chain.doFilter(request, response);
	}

}
