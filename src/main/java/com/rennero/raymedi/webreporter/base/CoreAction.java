package com.rennero.raymedi.webreporter.base;

import com.rennero.raymedi.common.base.CommonCoreAction;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.WebUtil;
import com.rennero.raymedi.webreporter.util.AuthUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class CoreAction extends CommonCoreAction
{
    private static final Logger logger = Logger.getLogger("CoreAction.class");
    // Paths reachable even when the sub menu is not allowed for the user
    private static ArrayList allowedPaths = new ArrayList();
    static {
        allowedPaths.add("/chart");
        allowedPaths.add("/personalize");
        allowedPaths.add("/changepassword");
        allowedPaths.add("/index");
        allowedPaths.add("/switchBack");
        allowedPaths.add("/indexDashboard");
        allowedPaths.add("/customizeFavoriteReport");
        allowedPaths.add("/addFavoriteReport");
        allowedPaths.add("/schEMailConf");
        allowedPaths.add("/favoriteRecentReport");
        allowedPaths.add("/reportsetting");
        allowedPaths.add("/savedReports");
        allowedPaths.add("/webOrderUpload");
        allowedPaths.add("/salesorder");
    }

    /**
	 * Override this method to provide the core action logic of a business logic
	 * action.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 *@exception IOException
	 *                if an input/output error occurs
	 * @exception ServletException
	 *                if a servlet exception occurs
	 */
    public abstract ActionForward executeAction(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException;

    /**
	 * Checks the user's access to the requested path and, if allowed,
	 * delegates to <code>executeAction()</code>. Returns the
	 * "accessDenied" forward when access is refused.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 *@exception IOException
	 *                if an input/output error occurs
	 * @exception ServletException
	 *                if a servlet exception occurs
	 */
    public ActionForward executeCoreAction(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException
    {
        ActionForward actionForward = new ActionForward();
        HttpSession session = request.getSession();
        if(session.getAttribute("COMPANY_NAME")==null){
        	// No company set in the session yet, apply the default one
        	WebUtil.defaultCompanyProcess(request);        	
        }
        Connection connection = null;
        String userRole = null;
        try {
	        connection = ConnectionUtil.getConnection();
	        String login_id = (String) session.getAttribute("SWITCH_LOGIN_ID");
	        userRole = (String) session.getAttribute("USER_ROLE");
	        logger.log(Level.INFO,"user login id: "+login_id+" user role: " +userRole);
	        ArrayList userAuth = (ArrayList) session.getAttribute("USER_AUTH");
	        if (userAuth == null) {
	        	AuthUtil.initializeUserAuthAttribute(connection, request);
	        	userAuth = (ArrayList) session.getAttribute("USER_AUTH");
	        }
	        if (userAuth != null && !AuthUtil.isSubMenuAllowed(request)&& !"admin".equalsIgnoreCase(userRole) && !"SUPERUSER".equalsIgnoreCase(userRole) && !allowedPaths.contains(mapping.getPath())) {
		        logger.log(Level.SEVERE,"Access Denied.Error Code :5846 :"+getClass().getCanonicalName());
		        request.setAttribute("MESSAGE", "access.Denied");
		        Object debug_obj = request.getAttribute("AUTH_DEBUG");
		        if (debug_obj != null) {
		        	logger.log(Level.INFO,"debug_obj: " +debug_obj);
		        }
		        return mapping.findForward("accessDenied");
	        }
        }
        catch (Exception e) {
			logger.log(Level.INFO,"Exception while processing my",e);
			if (!"admin".equalsIgnoreCase(userRole) && !"SUPERUSER".equalsIgnoreCase(userRole) && !allowedPaths.contains(mapping.getPath())) {
				logger.log(Level.SEVERE,"Access Denied.Error Code :5846 :"+getClass().getCanonicalName());
				request.setAttribute("MESSAGE", "access.Denied");
				return mapping.findForward("accessDenied");
			}
		} finally {
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                	logger.log(Level.INFO,"Exception while processing my",ex);                
                }
            }
        }
        actionForward =executeAction( mapping,form, request,response);  
        return actionForward;
        
    }
}
