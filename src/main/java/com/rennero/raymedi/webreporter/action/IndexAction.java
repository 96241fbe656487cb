/*
 * Chooses the entry-page forward from two flags: the static smartReportsEnabled switch and the
 * session's IS_MOBILE value. The four combinations map to "mobile_package", "gfc", "mobile" and
 * "default".
 */
package com.rennero.raymedi.webreporter.action;

import com.rennero.raymedi.webreporter.base.CoreAction;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class IndexAction extends CoreAction {

    private static final Logger logger = Logger.getLogger("IndexAction.class");

    public IndexAction() {
        super();
    }

    @Override
    public ActionForward executeAction(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request, HttpServletResponse response) {

        ActionForward actionForward;
        // IS_MOBILE is compared case-insensitively against "true", so a missing attribute counts
        // as not mobile.
        String isMobile = (String) request.getSession().getAttribute("IS_MOBILE");
        if (InitWebReporterServlet.smartReportsEnabled) {
            logger.log(Level.INFO, "SMART ENABLE +======================>is_MOBILE ====" + isMobile);
            if ("true".equalsIgnoreCase(isMobile)) {
                actionForward = mapping.findForward("mobile_package");
            } else {
                actionForward = mapping.findForward("gfc");
            }
        } else {
            if ("true".equalsIgnoreCase(isMobile)) {
                actionForward = mapping.findForward("mobile");
            } else {
                actionForward = mapping.findForward("default");
            }
        }
        return actionForward;
    }
}
