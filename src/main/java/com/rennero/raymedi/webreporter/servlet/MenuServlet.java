/*
 * Answers GET and POST alike with one JSON document holding the session user's navigation. It
 * holds report menus from a per-user or per-role menu table, then screen menus from a menu master
 * table, then the active company list, the configured base product and the current company.
 * getNewMenu groups menu rows by parent id, buildMenuTree links them recursively starting at
 * parent 0, and getJSONArray and getJSON turn that tree into nested objects. The session
 * attributes USER_ID, USER_TYPE, ROLE_ID and companyTRcode decide which rows are read.
 */
package com.rennero.raymedi.webreporter.servlet;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.NewMenu;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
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

/*
Servlet to write the menu items.
*/

public class MenuServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(MenuServlet.class.getSimpleName() + ".class");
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
     * Nothing is written until the whole object is built. Any exception, including the
     * IllegalStateException that getNewMenu throws on a failed query, therefore becomes an HTTP
     * 500 without partial JSON.
     */
    private static void writeMenu(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        PrintWriter out = null;
        try {
            response.setContentType("application/json");
            out = response.getWriter();
            JSONObject jsonMenu = new JSONObject();
            jsonMenu.put("name", "Menu");
            jsonMenu.put("items", getNewMenu(request));
            jsonMenu.put("companies", getCompanyList(request));
            // org.json drops a key whose value is null, so baseProduct or currentCompany is absent
            // from the output when the setting or session attribute is unset.
            jsonMenu.put("baseProduct", InitWebReporterServlet.base_product);
            jsonMenu.put("currentCompany", request.getSession().getAttribute("companyTRcode"));
            out.write(jsonMenu.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while processing : ", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while closing the used resources :: ", e);
            }
        }
    }

    /**
     * Reads the report menu rows in ReportSequence order and converts the tree rooted at parent 0.
     * It then appends one entry per enabled top-level screen menu, each with its enabled child
     * links. Result sets and the connection are closed before any failure is rethrown as
     * IllegalStateException.
     */
    public static JSONArray getNewMenu(HttpServletRequest request) {
        HttpSession session = request.getSession();
        JSONArray jsonObject = null;
        String baseProduct = InitWebReporterServlet.base_product;
        String userID = (String) session.getAttribute("USER_ID");
        String userType = (String) session.getAttribute("USER_TYPE");
        String roleID = (String) session.getAttribute("ROLE_ID");
        // LinkedHashMap keeps parent ids in first-seen order and each list keeps query order, so
        // siblings stay in ReportSequence order.
        Map<Integer, List<NewMenu>> menuList = new LinkedHashMap<Integer, List<NewMenu>>();
        ResultSet rs = null;
        ResultSet rsMenu = null;
        ResultSet rsMainMenu = null;
        Connection con = null;
        long start = System.currentTimeMillis();
        try {
            String db_name = "";
            String userTable = "WR_USER_MENUS";
            String uid = userID;
            String companyCon = "";
            logger.log(Level.INFO, "Get this :-   " + request.getSession().getAttribute("companyTRcode"));
            // For the DE base product the tables are read through the raymedi.. prefix and rows
            // are limited to one company. Its id is cut out of companyTRcode by dropping the first
            // character and the last nine. For a 12-character value codeEnd is 3, so substring(1,
            // 3) keeps the characters at index 1 and 2. A missing attribute, or a value shorter
            // than ten characters, throws here and fails the whole menu.
            if ("DE".equalsIgnoreCase(baseProduct)) {
                db_name = "raymedi..";
                String companyName = (String) request.getSession().getAttribute("companyTRcode");
                int nameLength = companyName.length();
                int codeEnd = nameLength - 9;
                String code = companyName.substring(1, codeEnd);
                companyCon = "  AND rem_comp_id=" + code;
                logger.log(Level.INFO, "Got this :- " + companyCon);
            }
            // Role-based users read the role table keyed by ROLE_ID; every other user type keeps
            // the user table keyed by USER_ID.
            if ("ROLE".equalsIgnoreCase(userType)) {
                userTable = "WR_ROLE_MENUS";
                uid = roleID;
            }
            String qry = "Select menu_id,menu_name,parent_id,reportid from " + db_name + userTable + " where userid=" + uid + companyCon + " order by ReportSequence";
            logger.log(Level.INFO, "menu query = " + qry);
            con = ConnectionUtil.getConnection();
            rs = DatabaseUtil.getResultSet(con, qry);
            logger.log(Level.INFO, "menu query execution completed (in milliseconds) : " + (System.currentTimeMillis() - start));
            String menuNo;
            String name;
            int i;
            String cleanName;
            String link;
            int pId;
            NewMenu menuObj;
            List<NewMenu> list;
            while (rs.next()) {
                menuNo = rs.getString("menu_id");
                name = rs.getString("menu_name");
                i = Integer.parseInt(rs.getString("parent_id"));
                link = rs.getString("reportid");
                // Carriage returns are dropped and line feeds become spaces, so a name stored as
                // Sales, CR, LF, Summary is shown as "Sales Summary".
                cleanName = name.replaceAll("\r", "");
                cleanName = cleanName.replaceAll("\n", " ");
                if ((list = menuList.get(i)) == null) {
                    list = new ArrayList<NewMenu>();
                }
                menuObj = new NewMenu();
                menuObj.setMenuId(Integer.parseInt(menuNo));
                menuObj.setMenuName(cleanName);
                menuObj.setMenuLink(link);
                menuObj.setParentId(i);
                list.add(menuObj);
                menuList.put(i, list);
            }
            // Rows with parent_id 0 are the roots, and rows whose parent chain never leads back to
            // 0 are left out. With no roots, buildMenuTree returns null and getJSONArray turns
            // that into an empty array.
            pId = 0;
            jsonObject = getJSONArray(buildMenuTree(pId, menuList));
            // These screen menus are read without any user or role filter. Each enabled row with
            // parent 0 becomes a group whose enabled children become name/url entries, added after
            // the report menus.
            qry = "Select WMM_MENU_NAME,WMM_MENU_ID from " + db_name + "wr_menu_master where WMM_SCREEN_ENABLED =1 and WMM_PARENT_ID = 0";
            logger.log(Level.INFO, "menu query = " + qry);
            rsMainMenu = DatabaseUtil.getResultSet(con, qry);
            while (rsMainMenu.next()) {
                String subMenuQuery = "Select WMM_MENU_NAME,WMM_MENU_URL from " + db_name + "wr_menu_master where WMM_PARENT_ID = " + rsMainMenu.getInt("WMM_MENU_ID") + " and WMM_SCREEN_ENABLED =1";

                rsMenu = DatabaseUtil.getResultSet(con, subMenuQuery);
                JSONObject json = new JSONObject();
                JSONArray menuArray = new JSONArray();
                while (rsMenu.next()) {
                    JSONObject ob = new JSONObject();
                    ob.put("url", rsMenu.getString("WMM_MENU_URL"));
                    ob.put("name", rsMenu.getString("WMM_MENU_NAME"));
                    menuArray.put(ob);
                }
                rsMenu.close();
                json.put("items", menuArray);
                json.put("name", rsMainMenu.getString("WMM_MENU_NAME"));
                jsonObject.put(json);

            }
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
            if (rsMenu != null) {
                try {
                    rsMenu.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while processing : ", e);
                }
            }
            if (rsMainMenu != null) {
                try {
                    rsMainMenu.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while processing : ", e);
                }
            }
            if (con != null) {
                try {
                    DatabaseUtil.closeConnection(con);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while processing : ", e);
                }
            }
        }
        long end = System.currentTimeMillis();
        logger.log(Level.INFO, "---- Menu generation Time took (in milliseconds) : " + (end - start));
        return jsonObject;
    }

    /**
     * Recursively attaches children to each menu listed under menuId, depth first, using each
     * menu's own id as the next parent key. The list is created only when a first child exists, so
     * a leaf gets a null child list rather than an empty one. getJSON relies on that null to tell
     * folders from reports. Menus are modified in place.
     */
    private static List<NewMenu> buildMenuTree(int menuId, Map<Integer, List<NewMenu>> menuList) throws Exception {
        List<NewMenu> finalMenuList = null;
        List<NewMenu> mList = null;
        int i = 0;
        try {
            mList = menuList.get(menuId);
            if (mList != null) {
                for (NewMenu m : mList) {
                    if (i == 0) {
                        finalMenuList = new ArrayList<NewMenu>();
                    }
                    m.setChildMenu(buildMenuTree(m.getMenuId(), menuList));
                    i++;
                    finalMenuList.add(m);
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return finalMenuList;
    }

    /**
     * Lists active companies ordered by Cmp_FinYear, but only for the DE base product; other
     * products get an empty array. The entry whose code matches the session's companyTRcode,
     * ignoring case, gets isCurrent set to the string "true". Errors are logged, and entries
     * already added are still returned.
     */
    public static JSONArray getCompanyList(HttpServletRequest request) {
        JSONObject companyObj;
        ResultSet rs = null;
        JSONArray list = new JSONArray();
        Connection con = null;
        try {
            con = ConnectionUtil.getConnection();
            if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
                String company_TRcode = (String) request.getSession().getAttribute("companyTRcode");
                String companyQuery = "Select Cmp_FinYear,CmpName_Finyear from RAYMEDI..WR_COMPANYMAST where activation = 1 ORDER BY Cmp_FinYear";
                rs = DatabaseUtil.getResultSet(con, companyQuery);
                while (rs.next()) {
                    companyObj = new JSONObject();
                    companyObj.put("companyTRcode", rs.getString("Cmp_FinYear").toLowerCase());
                    companyObj.put("companyName", rs.getString("CmpName_Finyear"));
                    if (rs.getString("Cmp_FinYear").equalsIgnoreCase(company_TRcode)) {
                        companyObj.put("isCurrent", "true");
                    }
                    list.put(companyObj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while processing : ", e);
        } finally {
            if (con != null) {
                try {
                    DatabaseUtil.closeConnection(con);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception ::: " + e);
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception ::: " + e);
                }
            }
        }

        return list;
    }

    /**
     * Fills the array at the same indexes as the list. Null becomes JSONObject.NULL, a nested
     * ArrayList recurses, a NewMenu goes through getJSON, and anything else is stored as its
     * string. A null list fails on size() inside the try and yields an empty array.
     */
    public static JSONArray getJSONArray(List list) {
        JSONArray json = new JSONArray();
        try {
            for (int i = 0; i < list.size(); i++) {
                Object value = list.get(i);
                if (value == null) {
                    json.put(i, JSONObject.NULL);
                } else if (value instanceof ArrayList) {
                    json.put(i, getJSONArray((ArrayList<NewMenu>) value));
                } else if (value instanceof NewMenu) {
                    json.put(i,  getJSON((NewMenu) value));
                } else {
                    json.put(i, value.toString());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while processing : ", e);
        }
        return json;
    }

    /**
     * A menu with a child list becomes a folder with name and items; without one it becomes a leaf
     * whose reportId is the menu link. Since buildMenuTree never returns an empty list, every
     * folder has at least one item.
     */
    public static JSONObject getJSON(NewMenu menu) {
        JSONObject json = new JSONObject();
        try {
            if (menu.getChildMenu() != null) {
                json.put("name", menu.getMenuName());
                json.put("items", getJSONArray(menu.getChildMenu()));
            } else {
                json.put("name", menu.getMenuName());
                json.put("reportId", menu.getMenuLink());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while processing : ", e);
        }
        return json;
    }

}
