/*
 * Servlet filter that builds and keeps the user's session state on each HTTP request before
 * passing it on. A request whose session has a LOGIN_ID refreshes USER_ID, and device flags are
 * worked out from the User-Agent once per session. The first non-REST request without a LOGIN_ID
 * resolves the user, from the container or by a container login on a Login request, and fills the
 * session with name, type, rights, role, rep and customer codes. Requests under /smartreport/ or
 * /deliveryapp/ skip the DisplayContent lookups, and a customer on a DE or RPOS6 product is
 * redirected instead of reaching the chain.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.CurrentThreadUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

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

/**
 * Once the user is logged in, his details are stored in the session
 * attributes. This retrieves the user details in the first time, then the
 * session are used to retrieve the data
 */
public class GenericFilter implements Filter {

    private static final Logger logger = Logger.getLogger("GenericFilter.class");

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        try {
            if (request instanceof HttpServletRequest) {
                HttpServletRequest httpServletRequest;
                httpServletRequest = (HttpServletRequest) request;
                // getSession() creates a session when none exists, so the attribute reads and
                // writes below always have a session to work on.
                HttpSession session = httpServletRequest.getSession();
                String userName = (String) session.getAttribute("LOGIN_ID");

                String requestedWithHeader = null;
                String remoteUserRequest = null;

                String requestURI = httpServletRequest.getRequestURI();

                boolean isSmartreportRequest = false;
                if (requestURI != null && (requestURI.contains("/smartreport/") || requestURI.contains("/deliveryapp/"))) {
                    isSmartreportRequest = true;
                }

                boolean isNotRestRequest = true;
                // indexOf > 0 means a "/rest/" at the very start of the URI is not counted, and
                // such a request is treated as non-REST.
                if (requestURI != null && requestURI.indexOf("/rest/") > 0) {
                    isNotRestRequest = false;
                }

                // The header and username parameter are captured only for Login requests;
                // otherwise they stay null, which prevents the container login below from being
                // tried.
                if (requestURI!=null && requestURI.indexOf("/Login") > 0) {
                    requestedWithHeader = httpServletRequest.getHeader("Requested-With");
                    String getRemoteUserFromRequest = httpServletRequest.getParameter("username");
                    remoteUserRequest = getRemoteUserFromRequest;
                }
                // An already signed-in user has USER_ID looked up again on every request; for
                // smartreport and deliveryapp requests it is simply the login name.
                if (userName != null) {
                    String dsName = (String) session.getAttribute("dsname");
                    String userId = userName;
                    if (!isSmartreportRequest) {
                        userId = DisplayContent.getUserId(httpServletRequest, userName, dsName);
                    }
                    session.setAttribute("USER_ID", userId);
                }

                // Runs once per session: after all three flags are stored, later requests skip the
                // User-Agent parsing. Flags are stored as the strings "true" or "false", and
                // IS_SCREEN is true only when the agent is neither phone-tier nor tablet-tier.
                if (session.getAttribute("IS_MOBILE") == null
                        || session.getAttribute("IS_TAB") == null
                        || session.getAttribute("IS_SCREEN") == null) {
                    boolean isMobile, isTab, isScreen;

                    UAgentInfo uAgentInfo = new UAgentInfo(httpServletRequest.getHeader("User-Agent"), httpServletRequest.getHeader("Accept"));
                    isMobile = uAgentInfo.isTierIphone;
                    isTab = uAgentInfo.isTierTablet;
                    isScreen = !isMobile && !isTab;

                    session.setAttribute("IS_MOBILE", isMobile + "");
                    session.setAttribute("IS_TAB", isTab + "");
                    session.setAttribute("IS_SCREEN", isScreen + "");
                }

                /**
                 * For this Initial Request get the User details and session the
                 * details
                 */
                if (userName == null && isNotRestRequest) {

                    HttpServletRequest httpRequest = (HttpServletRequest) request;

                    if (!isSmartreportRequest) {
                        WebReporterUtil.defaultCompanyProcess(httpRequest);
                    }

                    String dsName = (String) session.getAttribute("dsname");
                    String remoteUser = httpRequest.getRemoteUser();
                    // The container's remote user takes precedence; the session's LOGIN_ID is only
                    // a fallback.
                    String temp = remoteUser == null ? (String) session.getAttribute("LOGIN_ID") : remoteUser;

                    // Container login is tried only when no user is known yet and a Login request
                    // carried both the Requested-With header and a username. A refused login is
                    // logged and leaves temp null, so the session stays unpopulated for this
                    // request.
                    if (temp == null && requestedWithHeader != null && remoteUserRequest != null) {
                        try { // the app's user signs in with the password of the container's sign-in
                            httpRequest.login(remoteUserRequest, httpRequest.getParameter("password"));
                            temp = remoteUserRequest;
                        } catch (ServletException e) {
                            logger.log(Level.INFO, "App login refused for " + remoteUserRequest, e);
                        }
                    }

                    logger.log(Level.INFO, "Remoteuser::" + temp);

                    if (temp != null) {
                        int iPos = 0;

                        // Keeps only the text after the first colon, so "CORP:jsmith" becomes
                        // "jsmith". A colon at index 0 is not > 0, so such a name is kept whole.
                        if ((iPos = temp.indexOf(':')) > 0) {
                            userName = temp.substring(iPos + 1);
                        } else {
                            userName = temp;
                        }

                        session.setAttribute("USER_NAME", userName);

                        logger.info("isSmartreportRequest:::" + isSmartreportRequest);
                        // Smartreport requests keep the login name as USER_ID and receive no
                        // USER_TYPE, HAS_ADMIN_RIGHTS or ROLE_ID.
                        String userId = userName;
                        if (!isSmartreportRequest) {
                            session.setAttribute("USER_TYPE", DisplayContent.getUserType(httpRequest, dsName));
                        }
                        if (!isSmartreportRequest) {
                            session.setAttribute("HAS_ADMIN_RIGHTS", DisplayContent.getUserRights(dsName, userName));
                        }

                        if (!isSmartreportRequest) {
                            userId = DisplayContent.getUserId(httpRequest, userName, dsName);
                            session.setAttribute("ROLE_ID", DisplayContent.getRoleId(userName, dsName));
                        }
                        session.setAttribute("SERVICE_USER_ID", 1);

                        session.setAttribute("RETAIL_OUTLET_ID", "1");

                        // Storing LOGIN_ID here makes later requests in this session skip this
                        // whole block and take the refresh path near the top instead.
                        session.setAttribute("LOGIN_ID", userName);
                        session.setAttribute("SWITCH_LOGIN_ID", userName);
                        session.setAttribute("USER_ID", userId);

                        session.setAttribute("JSESSIONID_GF_INIT", "Init");

                        if (!isSmartreportRequest) {
                            try {
                                if (!"RPOS6".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
                                    String repCode = DisplayContent.getRepCode(userName, httpRequest, dsName);

                                    if (repCode != null) {
                                        // repCode holds a code and a type joined by '#', so
                                        // "R12#SALES" sets REP_CODE to "R12" and REP_TYPE to
                                        // "SALES". Any failure in these lookups is logged and does
                                        // not stop the request.
                                        String Temp[] = repCode.split("#");
                                        session.setAttribute("REP_CODE", Temp[0]);
                                        session.setAttribute("REP_TYPE", Temp[1]);
                                    } else {
                                        session.setAttribute("REP_CODE", repCode);
                                        session.setAttribute("REP_TYPE", repCode);
                                    }

                                    session.setAttribute("CUST_CODE", DisplayContent.getCustCode(userName, httpRequest, dsName));
                                }
                            } catch (Exception ex) {
                                logger.log(Level.INFO, "Exception while setting rep and customer code ", ex);
                            }

                            try {
                                DisplayContent.updateUserSessionInfo(httpRequest, userName, dsName);
                                String adminUserLoginId = (String) session.getAttribute("ADMIN_USER_LOGIN_ID");

                                // The admin login id is fetched at most once per session, and it
                                // is stored only when a value is found.
                                if (adminUserLoginId == null) {
                                    String strLoginId = WebReporterUtil.getAdminUserLoginId();

                                    if (strLoginId != null) {
                                        session.setAttribute("ADMIN_USER_LOGIN_ID", strLoginId);
                                    }
                                }
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Exception in generic filter ", e);
                            }

                            boolean isCustomer = WebReporterUtil.isCustomerLogin(userName, (String) session.getAttribute("dsname"));
                            // The redirect applies only to customer logins on DE or RPOS6
                            // products; its query string carries the web reporter version and a
                            // timestamp to the minute.
                            if (isCustomer && ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product) || "RPOS6".equalsIgnoreCase(InitWebReporterServlet.base_product)) && response instanceof HttpServletResponse) {
                                
                                HttpServletResponse httpResponse;
                                httpResponse = (HttpServletResponse) response;
                                String timeStamp = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
                                String weborderToHomepage = "/WebReporter/salesorder/index.html?version=" + WebReporterUtil.getWebReporterVersionNumber() + "&ts=" + timeStamp;
                                httpResponse.sendRedirect(weborderToHomepage);
                                // Returning here skips both the CurrentThreadUtil binding and the
                                // rest of the chain for this request.
                                return;
                            }
                        }

                    }

                }

                // Binds the request to the current thread before the chain runs, so downstream
                // code can reach it through CurrentThreadUtil.
                CurrentThreadUtil.setHttpServletRequest(httpServletRequest);

            }

            chain.doFilter(request, response);
        } catch (Exception e) {
            logger.log(Level.INFO, "error in generic filter", e);
            // Any failure, including one thrown by later filters or the servlet, is logged and
            // rethrown as a ServletException.
            throw new ServletException(e);
        }
    }

}
