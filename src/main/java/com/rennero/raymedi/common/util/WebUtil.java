package com.rennero.raymedi.common.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Web helpers of the common module: the page identity of a request (its action
 * path with the parameters that tell its pages apart), the login id, the default
 * company of a session and the product's authorisation plug-in.
 */
public class WebUtil {

    private static final Logger logger = Logger.getLogger("WebUtil.class");

    /**
     * For an action path (such as /commonReport.do) the names of the request
     * parameters that are part of the page identity (such as reportid).
     */
    public static final Map<String, String[]> actionParamConfig = new ConcurrentHashMap<String, String[]>();

    private static CommonAuthInterface authInterface;
    private static String defaultCompanyCode;
    private static String defaultCompanyName;

    /** The action path of the request with its identity parameters, e.g. /commonReport.do?reportid=12. */
    public static String getSpecialActionPath(HttpServletRequest request) {
        String path = request.getServletPath();
        if (path == null || path.length() == 0) {
            path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        }
        return withIdentityParams(path, request, null);
    }

    /** The action path of a link (relative or starting with /) with its identity parameters. */
    public static String getSpecialActionPath(String link) {
        int q = link.indexOf('?');
        String path = q >= 0 ? link.substring(0, q) : link;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return withIdentityParams(path, null, q >= 0 ? link.substring(q + 1) : "");
    }

    // the values come from the request when given, else from the query text of a link
    private static String withIdentityParams(String path, HttpServletRequest request, String query) {
        String[] params = actionParamConfig.get(path);
        if (params == null) {
            return path;
        }
        StringBuilder sb = new StringBuilder(path);
        char sep = '?';
        for (String name : params) {
            // the data source a page is shown from does not make it another page
            if (name == null || "dsname".equalsIgnoreCase(name)) {
                continue;
            }
            String value = request != null ? request.getParameter(name) : queryValue(query, name);
            if (value != null && value.length() > 0) {
                sb.append(sep).append(name).append('=').append(value);
                sep = '&';
            }
        }
        return sb.toString();
    }

    private static String queryValue(String query, String name) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    /** The login id of the user of the request's session, or null before login. */
    public static String getLoginId(HttpServletRequest request) {
        return (String) request.getSession().getAttribute("LOGIN_ID");
    }

    /** Keeps the product's authorisation plug-in. */
    public static void setAuthInterface(CommonAuthInterface auth) {
        authInterface = auth;
    }

    /** Sets the default company (code such as C1) and looks up its name in Companymast. */
    public static void setDefaultCompanyNameFromCompanyCode(String companyCode) throws SQLException {
        defaultCompanyCode = companyCode;
        defaultCompanyName = companyNameOf(companyCode);
        logger.log(Level.INFO, "Default company " + companyCode + ": " + defaultCompanyName);
    }

    /**
     * Puts the default company into a session that has none: COMPANY_NAME, and for
     * the multi-company product (DE) also COMPANY_OUTLET_ID, companyTRcode (the
     * company code with its financial year, from project property
     * DEFAULT_COMPANY_TRAN_CODE) and dsname (its database, when configured in
     * additional_db_list).
     */
    public static void defaultCompanyProcess(HttpServletRequest request) {
        HttpSession session = request.getSession();
        try {
            if ("DE".equalsIgnoreCase(ConnectionUtil.baseProduct) && session.getAttribute("companyTRcode") == null) {
                setDefaultTranCompany(session);
            }
            if (session.getAttribute("COMPANY_NAME") == null) {
                String name = defaultCompanyName;
                if (name == null) {
                    name = companyNameOf(DatabaseUtil.getProjectProperty("DEFAULT_COMPANY_CODE"));
                }
                if (name != null) {
                    session.setAttribute("COMPANY_NAME", name);
                }
            }
        } catch (SQLException e) {
            logger.log(Level.INFO, "Exception while setting the default company", e);
        }
    }

    private static void setDefaultTranCompany(HttpSession session) throws SQLException {
        String tranCode = DatabaseUtil.getProjectProperty("DEFAULT_COMPANY_TRAN_CODE");
        if ((tranCode == null || tranCode.trim().length() == 0) && defaultCompanyCode != null) {
            // the company code followed by its 9 character financial year, the latest one
            tranCode = DatabaseUtil.getString("select Cmp_FinYear from raymedi..WR_COMPANYMAST where Cmp_FinYear like '"
                    + ConnectionUtil.getEscapeString(defaultCompanyCode) + "_________' order by Cmp_FinYear desc");
        }
        if (tranCode == null || tranCode.trim().length() == 0) {
            return;
        }
        tranCode = tranCode.trim();
        ResultSet rs = DatabaseUtil.getResultSet("select CNAME, RETAIL_OUTLET_ID from raymedi..WR_COMPANYMAST where Cmp_FinYear = '"
                + ConnectionUtil.getEscapeString(tranCode) + "'");
        try {
            if (rs.next()) {
                session.setAttribute("COMPANY_NAME", rs.getString("CNAME"));
                session.setAttribute("COMPANY_OUTLET_ID", rs.getString("RETAIL_OUTLET_ID"));
            }
        } finally {
            DatabaseUtil.closeResultSet(rs);
        }
        setDsNameToSession(session, tranCode);
    }

    /**
     * Sets the company (companyTRcode) of the session and its database (dsname): the
     * company's own database when additional_db_list names it, else the main one.
     */
    public static void setDsNameToSession(HttpSession session, String companyTRcode) {
        String code = companyTRcode.trim().toLowerCase();
        session.setAttribute("companyTRcode", code);
        String dbName = code + "db";
        boolean configured = false;
        String additionalDbList = ConnectionUtil.getDBConfigProperty("additional_db_list");
        if (additionalDbList != null) {
            for (String db : additionalDbList.split(",")) {
                configured |= dbName.equalsIgnoreCase(db.trim());
            }
        }
        if (configured) {
            session.setAttribute("dsname", dbName);
        } else {
            session.removeAttribute("dsname");
        }
        logger.log(Level.INFO, "Company " + code + " uses database " + (configured ? dbName : "(default)"));
    }

    private static String companyNameOf(String companyCode) throws SQLException {
        if (companyCode == null || companyCode.trim().length() == 0) {
            return null;
        }
        return DatabaseUtil.getString("select CNAME from Companymast where UPPER(CMPCODE) = UPPER('"
                + ConnectionUtil.getEscapeString(companyCode.trim()) + "')");
    }
}
