package com.rennero.raymedi.commonweb.servlet;

import com.rennero.raymedi.common.util.CommonAuthInterface;
import com.rennero.raymedi.common.util.WebUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page of the links to the diagnostic reports that the modules register at start.
 * Shown only to users the application's authorisation plug-in lets in.
 */
public class DebugServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Map<String, String> links = new LinkedHashMap<String, String>();

    /** Registers a link (url relative to the application) under its name. */
    public static synchronized void addLinks(String name, String url) {
        links.put(name, url);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        CommonAuthInterface auth = WebUtil.getAuthInterface();
        if (auth == null || !auth.isAuthorizedRequest(request)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access denied");
            return;
        }
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Debug</title></head><body><h3>Debug</h3><ul>");
        synchronized (DebugServlet.class) {
            for (Map.Entry<String, String> link : links.entrySet()) {
                out.println("<li><a href=\"" + escape(request.getContextPath() + "/" + link.getValue()) + "\">"
                        + escape(link.getKey()) + "</a></li>");
            }
        }
        out.println("</ul></body></html>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
