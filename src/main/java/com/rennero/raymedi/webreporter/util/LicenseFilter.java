/*
 * Checks an add-on license on incoming HTTP requests before they go down the filter chain, and
 * keeps the shared table of app sessions up to date. For URLs without "/logout.do", sales order
 * and order upload paths are marked as "805" requests, which skip the license check when the base
 * product is DE. Any other request that fails the check returns at once. Requests with a
 * Requested-With value from a logged-in session are recorded in AppSessionModel.active_session.
 * Logout URLs instead clear the session from that table and from ApplicationConfig. Requests that
 * pass have their request stored through CurrentThreadUtil before the chain runs.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ApplicationConfig;
import com.rennero.raymedi.common.util.CurrentThreadUtil;
import com.rennero.raymedi.common.util.LoginSessionInfo;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.webservice.model.AppSessionModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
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
import javax.servlet.http.HttpSession;

public class LicenseFilter implements Filter {

	private static final Logger logger = Logger.getLogger("LicenseFilter.class");

	public LicenseFilter() {
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		try{	
			if(req instanceof HttpServletRequest){
				HttpServletRequest request = (HttpServletRequest) req;
				HttpServletResponse response = (HttpServletResponse) res;
	
				String url = request.getRequestURI();
				
				String requestFrom = request.getHeader("Requested-With");
				// Only a match after position 0 counts, so this flag differs from the "/logout.do"
				// test below and matters only on the logout branch.
				boolean isLogOut = (url.indexOf("/logout") > 0);
				
				// getSession() creates a session when the request has none, so session is never
				// null here.
				HttpSession session = ((HttpServletRequest) req).getSession();
				try{
					if(url != null && url.indexOf("/logout.do") < 0){
					
						if(request.getRequestURI().indexOf("WebReporter/salesorder") > 0  ||
								request.getRequestURI().indexOf("webOrderUpload") > 0 ){
							// Forcing this value also makes these paths pass the non-null test
							// below, so they get session registration even without the header.
							requestFrom = "805";
						}
						
						if("805".equalsIgnoreCase(requestFrom) && "DE".equalsIgnoreCase(InitWebReporterServlet.base_product)){
							//No license check for DE integration.
						}else if(!AddOnLicenseUtil.applyLicenseFilter(request, response)){
							logger.log(Level.INFO, "Printing Not valid for: "+"    "+request.getRemoteAddr() +" --- "+url);
							// Returning without calling the chain ends the request here; this
							// filter writes no response itself.
							return;
						}
						if(requestFrom != null){
							if((String)session.getAttribute("LOGIN_ID")!=null){
								setRequiredDetails(request.getHeader("App-Name"), request.getHeader("Device-Model"), (String)session.getAttribute("LOGIN_ID"), session, request);
							}
	
						}
					}else{
						removeSessionDetailsOnLogout(session, isLogOut, requestFrom);
					}
				}catch(Exception ex){
					logger.log(Level.INFO, "Exception while validating license ",ex);
					// Any failure in the check or registration answers 500 and skips the chain.
					response.sendError(response.SC_INTERNAL_SERVER_ERROR, "Internal server error");
					return;
				}
				CurrentThreadUtil.setHttpServletRequest(request);
			}
			chain.doFilter(req, res);
		
		}catch (Exception ex) {
			logger.log(Level.INFO, "error in generic filter", ex);
			// This also wraps exceptions thrown further down the chain.
			throw new ServletException(ex);
		}
	}
	
	public void setRequiredDetails(String applicationName, String deviceName, String userName, HttpSession session, HttpServletRequest request){
		// The WR_IS_FROM_APP flag limits registration to once per session. A session created by
		// this same request does not have a valid requested id, so it is not registered until a
		// later request.
		if(request.isRequestedSessionIdValid() && request.getSession().getAttribute("WR_IS_FROM_APP") == null){	
			logger.log(Level.INFO, "I came in here   ---- "+applicationName +" ---- "+userName);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			String loginTime = sdf.format(new Date());
			AppSessionModel ase = new AppSessionModel();
			ase.setLoginId(userName);
			ase.setAppName(applicationName);
			ase.setDeviceName(deviceName);
			ase.setIpAddress(request.getRemoteAddr());
			ase.setLoginTime(loginTime);
			ase.setSessionId(session.getId());
			request.getSession().setAttribute("WR_IS_FROM_APP", true);
			ase.setSession(session);
			AppSessionModel.active_session.put(session.getId(), ase);
		}else{
			logger.log(Level.INFO, " Details are already set for "+userName);
		}
	}
	
	public void removeSessionDetailsOnLogout(HttpSession session, boolean isLogout, String requestFrom){
		try{
			// The app session entry is removed only for logout URLs carrying a Requested-With
			// value, while the ApplicationConfig entry below is removed in every case.
			if(requestFrom != null && isLogout == true && AppSessionModel.active_session.containsKey(session.getId())){
				AppSessionModel.active_session.remove(session.getId());
			}
			
			ApplicationConfig appConfig = ApplicationConfig.getApplicationConfigInstance();
	        LoginSessionInfo loginSessionInfo = appConfig.getSessionInfo(session.getId());
	        if(loginSessionInfo != null){
	        	appConfig.removeUsersInfo(session.getId());
	        }
		}catch(Exception ex){
			// Errors are only logged, so the caller still passes the request down the chain.
			logger.log(Level.INFO, "Session already killed before logout "+ex);
		}
	}
}
