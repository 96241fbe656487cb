/*
 * Gives a session a 30-minute inactivity timeout when the JSESSIONID_GF_INIT attribute is added.
 * When a logged-in session is destroyed, removes it from the application-wide login info and from
 * the active-session map, both keyed by session id.
 */
package com.rennero.raymedi.webreporter.servlet;

import com.rennero.raymedi.common.util.ApplicationConfig;
import com.rennero.raymedi.common.util.LoginSessionInfo;
import com.rennero.raymedi.webreporter.webservice.model.AppSessionModel;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class WebSessionListener implements HttpSessionAttributeListener, HttpSessionListener {

    @Override
    public void attributeAdded(HttpSessionBindingEvent se) {
        HttpSession session = se.getSession();

        // The timeout is 1800 seconds (30 minutes). It is applied on add only, not on replace.
        if ("JSESSIONID_GF_INIT".equals(se.getName())) {
            session.setMaxInactiveInterval(1800);
        }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent se) {
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent se) {
    }

    @Override
    public void sessionCreated(HttpSessionEvent hse) {
    }

    /**
     * Cleanup runs only for sessions carrying LOGIN_ID that also have registered login info.
     * Otherwise the method returns early and the active-session map is left untouched.
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent hse) {
        HttpSession session = hse.getSession();
        String JSPLOGID = (String) session.getAttribute("LOGIN_ID");
        String JSESSIONID = session.getId();

        if (JSPLOGID == null) {
            return;
        }

        ApplicationConfig appConfig = ApplicationConfig.getApplicationConfigInstance();
        LoginSessionInfo info = appConfig.getSessionInfo(JSESSIONID);
        if (info == null) {
            return;
        }

        appConfig.removeUsersInfo(JSESSIONID);

        // The static map may be null, so it is checked before lookup.
        if (AppSessionModel.active_session != null && AppSessionModel.active_session.containsKey(session.getId())) {
            AppSessionModel.active_session.remove(session.getId());
        }
    }
}
