/*
 * Serves a JSON document that holds the report menu for the session's user or role, the list of
 * active companies, the base product and the current company. writeMenu opens one connection,
 * passes it to getNewMenu and getCompanyList, and closes it once the response is written or has
 * failed. getNewMenu reads flat menu rows and groups them by parent id. buildMenuTree links those
 * rows recursively, starting from parent 0. getJSONArray and getJSON then call each other to turn
 * the tree into JSON, dropping report-less leaves and empty sub-menus. Session attributes set
 * elsewhere decide which rows are read.
 */
package com.rennero.raymedi.webreporter.servlet;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.NewMenu;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SrMenuServlet extends HttpServlet {

    /**
     * The logger is named by the literal text given, not by the class object.
     */
    private static final Logger logger = Logger.getLogger("SrMenuServlet.class");

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST produce the same output.
        writeMenu(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        writeMenu(request, response);
    }

    /**
     * A failure from getNewMenu arrives here as an IllegalStateException and is logged before a
     * 500 is sent. getCompanyList logs its own errors and returns what it has collected, so it
     * never stops the response. The connection is closed in every outcome.
     */
    private static void writeMenu(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Connection connection = null;
        PrintWriter out = null;
        try {
            connection = ConnectionUtil.getConnection();
            // The content type is set before getWriter because the servlet API ignores encoding
            // changes made after the writer is obtained.
            response.setContentType("application/json");
            out = response.getWriter();

            JSONObject mainObj = new JSONObject();
            mainObj.put("name", "Menu");
            mainObj.put("reports", getNewMenu(connection, request));
            mainObj.put("companies", getCompanyList(connection, request));
            mainObj.put("baseProduct", InitWebReporterServlet.base_product);
            // If companyTRcode is unset, org.json's put with a null value leaves the key out.
            mainObj.put("currentCompany", request.getSession().getAttribute("companyTRcode"));

            out.write(mainObj.toString());

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while processing : ", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            DatabaseUtil.closeConnection(connection);
            try {
                if (null != out) {
                    out.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while closing the used resources :: ", e);
            }
        }
    }

    /**
     * Returns the menu tree for the session's user or role as JSON. Any failure is rethrown
     * wrapped in an IllegalStateException instead of returning a partial menu.
     */
    public static JSONArray getNewMenu(Connection connection, HttpServletRequest request) {

        HttpSession session = request.getSession();
        JSONArray menuJsonArray = null;

        String base_product = InitWebReporterServlet.base_product;
        String usrId = (String) session.getAttribute("USER_ID");
        String usrType = (String) session.getAttribute("USER_TYPE");
        String roleId = (String) session.getAttribute("ROLE_ID");

        Map<Integer, List<NewMenu>> menuMap = new LinkedHashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Screen visibility is the default when no device flag is set.
        String reqColumn = "sr.is_screen_visible";

        String companyFilter = "";
        String dbPrefix = "";
        long startTime = System.currentTimeMillis();

        try {
            // Boolean.parseBoolean treats a missing attribute (null) as false.
            Boolean isScreenResolution = Boolean.parseBoolean((String)(request.getSession()).getAttribute("IS_SCREEN"));
            Boolean isTabResolution = Boolean.parseBoolean((String)(request.getSession()).getAttribute("IS_TAB"));
            Boolean isMobileResolution = Boolean.parseBoolean((String)(request.getSession()).getAttribute("IS_MOBILE"));

            logger.log(Level.INFO, "Get this :-   " + request.getSession().getAttribute("companyTRcode"));

            // Tab takes precedence over screen, and screen over mobile. For example, IS_TAB and
            // IS_MOBILE both "true" selects is_tab_visible.
            if (isTabResolution) {
                reqColumn = "sr.is_tab_visible";
            } else if (isScreenResolution) {
                reqColumn = "sr.is_screen_visible";
            } else if (isMobileResolution) {
                reqColumn = "sr.is_mobile_visible";
            }

            String cmpID = null;
            // Under the DE product, tables are read with the raymedi prefix and rows are filtered
            // by company. The company id drops the first character and the last nine characters of
            // companyTRcode: a 14-character code yields characters 1 to 4. A code of 10 characters
            // gives an empty id. A shorter or null code throws, which aborts the menu.
            if ("DE".equalsIgnoreCase(base_product)) {
                dbPrefix = "raymedi..";
                String cmpTrCode = (String) request.getSession().getAttribute("companyTRcode");
                cmpID = cmpTrCode.substring(1, cmpTrCode.length() - 9);
                companyFilter = "  AND rem_comp_id=?";
                logger.log(Level.INFO, "Got this :- " + companyFilter);
            }
            String tableName = "WR_USER_MENUS";
            String roleOrUserId = usrId;
            // A "ROLE" user type (any case) reads role menus keyed by ROLE_ID. Any other type
            // reads user menus keyed by USER_ID. Both are matched against wr.userid.
            if ("ROLE".equalsIgnoreCase(usrType)) {
                tableName = "WR_ROLE_MENUS";
                roleOrUserId = roleId;
            }

            // The left join keeps folder rows (reportid 0) that have no report. Other rows need
            // the chosen visibility column set to 1. Table and column names come only from fixed
            // literals; user values are bound as parameters. ReportSequence ordering becomes
            // sibling order, which the LinkedHashMap and lists preserve.
            String menuQuery = "Select wr.menu_id,wr.menu_name,wr.parent_id,wr.reportid from " + dbPrefix + tableName + " wr left join sr_report_base sr on wr.reportid=sr.report_id where wr.userid=?" + companyFilter + " and (" + reqColumn + "=1 or wr.reportid=0) order by ReportSequence";
            logger.log(Level.INFO, "menu query = " + menuQuery);
            ps = connection.prepareStatement(menuQuery);
            ps.setString(1, roleOrUserId);
            // The second parameter exists only when the company filter was appended, and cmpID is
            // set only in that branch.
            if (cmpID != null) {
                ps.setString(2, cmpID);
            }
            rs = ps.executeQuery();
            logger.log(Level.INFO, "menu query execution completed (in milliseconds) : " + (System.currentTimeMillis() - startTime));

            while (rs.next()) {
                String menuId = rs.getString("menu_id");
                String menuName = rs.getString("menu_name");
                // A null or non-numeric parent_id throws, and the whole menu fails.
                int parentId = Integer.parseInt(rs.getString("parent_id"));
                String roleReportId = rs.getString("reportid");
                // "A\r\nB" becomes "A B": carriage returns are removed and newlines become spaces.
                menuName = menuName.replaceAll("\r", "");
                menuName = menuName.replaceAll("\n", " ");
                // Rows are appended to their parent's list. Putting the same list back is
                // harmless.
                List<NewMenu> menuList = menuMap.get(parentId);

                if (menuList == null) {
                    menuList = new ArrayList<>();
                }

                NewMenu menu = new NewMenu();
                menu.setMenuId(Integer.parseInt(menuId));
                menu.setMenuName(menuName);
                menu.setMenuLink(roleReportId);
                menu.setParentId(parentId);
                menuList.add(menu);
                menuMap.put(parentId, menuList);
            }

            logger.log(Level.INFO, "meNUS = ");
            logger.log(Level.INFO, menuMap + "");

            // Only rows reachable from parent 0 appear. With no root rows, menuTree is null;
            // getJSONArray catches the resulting error and returns an empty array.
            List<NewMenu> menuTree = buildMenuTree(0, menuMap);
            menuJsonArray = getJSONArray(menuTree);

            // Setting rs to null stops the finally block from closing it a second time.
            rs.close();
            rs = null;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while processing : ", e);
            throw new IllegalStateException(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while processing : ", e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while processing : ", e);
                }
            }
        }
        long endTime = System.currentTimeMillis();
        logger.log(Level.INFO, "---- Menu generation Time took (in milliseconds) : " + (endTime - startTime));
        logger.log(Level.INFO, menuJsonArray + "");
        return menuJsonArray;
    }

    /**
     * Returns null rather than an empty list when a parent has no children. getJSON relies on that
     * null to recognise leaves. Each child's own children are looked up by its menu id.
     */
    private static List<NewMenu> buildMenuTree(int parentMenuId, Map<Integer, List<NewMenu>> menuList) throws Exception {

        List<NewMenu> tree = null;

        try {
            int index = 0;
            List<NewMenu> subMenuList = menuList.get(parentMenuId);
            if (subMenuList != null) {
                for (NewMenu childMenu : subMenuList) {
                    // The list is created lazily so that having no children yields null.
                    if (index == 0) {
                        tree = new ArrayList<>();
                    }
                    childMenu.setChildMenu(buildMenuTree(childMenu.getMenuId(), menuList));
                    index++;
                    tree.add(childMenu);
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return tree;
    }

    /**
     * Returns an empty array unless the base product is DE. Errors are logged, not thrown, so a
     * partial list can be returned. Codes are lowercased in the output. isCurrent is the string
     * "true", matched ignoring case, and is otherwise absent.
     */
    public static JSONArray getCompanyList(Connection connection, HttpServletRequest request) {
        ResultSet rs = null;
        JSONArray companyArray = new JSONArray();

        try {
            if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
                String cmpTrCode = (String) request.getSession().getAttribute("companyTRcode");
                rs = DatabaseUtil.getResultSet(connection, "Select Cmp_FinYear,CmpName_Finyear from RAYMEDI..WR_COMPANYMAST where activation = 1 ORDER BY Cmp_FinYear");

                while (rs.next()) {
                    JSONObject branch = new JSONObject();
                    branch.put("companyTRcode", rs.getString("Cmp_FinYear").toLowerCase());
                    branch.put("companyName", rs.getString("CmpName_Finyear"));
                    if (rs.getString("Cmp_FinYear").equalsIgnoreCase(cmpTrCode)) {
                        branch.put("isCurrent", "true");
                    }
                    companyArray.put(branch);
                }
                DatabaseUtil.closeResultSet(rs);
                rs = null;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while processing : ", e);
        } finally {
            if (rs != null) {
                DatabaseUtil.closeResultSet(rs);
            }
        }
        return companyArray;
    }

    /**
     * Nulls become JSON null, and nested ArrayLists become nested arrays. NewMenu items go through
     * getJSON. Empty arrays and objects are skipped, and anything else is written as its toString.
     * An exception stops the loop and returns the elements converted so far.
     */
    public static JSONArray getJSONArray(List list) {
        JSONArray array = new JSONArray();
        Object o = null;
        try {
            for (int i = 0, size = list.size(); i < size; i++) {
                o = list.get(i);
                if (o == null) {
                    array.put(JSONObject.NULL);
                } else if (o instanceof ArrayList<?>) {
                    JSONArray jarr = getJSONArray((ArrayList) o);
                    if (jarr.length() > 0) {
                        array.put(jarr);
                    }
                } else if (o instanceof NewMenu) {
                    JSONObject jObject = getJSON((NewMenu) o);
                    if (jObject.length() > 0 && !jObject.toString().equals("{}")) {
                        array.put(jObject);
                    }
                } else {
                    array.put(o.toString());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while processing : ", e);
        }
        return array;
    }

    /**
     * A leaf whose link is not "0" becomes a report entry with a URL built from the link. A leaf
     * with link "0", or with a null link (whose error is caught), gives an empty object that the
     * caller drops. A root-level node with children always gets name and menus. A deeper node gets
     * name and sub-menus only if at least one child survives, so a folder holding only empty
     * folders vanishes.
     */
    public static JSONObject getJSON(NewMenu menu) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (menu.getChildMenu() == null) {
                if (!menu.getMenuLink().equals("0")) {
                    jsonObject.put("name", menu.getMenuName());
                    jsonObject.put("reportId", menu.getMenuLink());
                    jsonObject.put("url", "gfc/#/reports/" + menu.getMenuLink());
                    jsonObject.put("productId", "5");
                }

            } else {
                if (menu.getParentId() == 0) {
                    jsonObject.put("name", menu.getMenuName());
                    jsonObject.put("menus", getJSONArray(menu.getChildMenu()));
                } else {
                    JSONArray jarr = getJSONArray(menu.getChildMenu());
                    if (jarr.length() > 0) {
                        jsonObject.put("name", menu.getMenuName());
                        jsonObject.put("sub-menus", getJSONArray(menu.getChildMenu()));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while processing : ", e);
        }
        return jsonObject;
    }
}
