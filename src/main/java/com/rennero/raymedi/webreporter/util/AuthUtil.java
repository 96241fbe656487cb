/*
 * Decides whether the current session may open a page or report action, and builds that session's
 * menu tree limited to what the user may see. When first needed, the session's list of authorized
 * action paths is loaded by running a role-based or employee-based menu query. The list is stored
 * under USER_AUTH and is used to prune the shared master menu tree into USER_M. Access checks
 * reduce a destination link to an action path and look it up in that list, with the admin and
 * SUPERUSER roles and flagged http or mailto links always allowed.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.Menu;
import com.rennero.raymedi.common.util.WebUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AuthUtil {

    private static final Logger logger = Logger.getLogger("AuthUtil.class");
    public static boolean debug=false;
    /**
     * Separates the lines of the diagnostic text built when access is denied.
     */
    public static String nl = System.getProperty("line.separator");
    /**
     * Static, so it is shared by all sessions; whichever entry point runs first clears it, and the
     * tab list setup is then skipped for the rest of the class's life.
     */
    public static boolean actionparam_notinitalize=true;
    static{
        // Registers reportid as the action parameter of /commonReport.do when the class loads, so
        // it is in place before any access check; the denial diagnostics print this map.
        WebUtil.actionParamConfig.put("/commonReport.do", new String[]{"reportid"});
    }
    
    /**
     * Checks the request's own action path, with direct-link handling turned off.
     */
    public static boolean isSubMenuAllowed(HttpServletRequest request){
        return isSubMenuAllowed(request ,null,"false" );
    }
    
   

    /**
     * Returns true when the normalized path of _dest (or of the request when _dest is null) is in
     * USER_AUTH, the role is admin or SUPERUSER ignoring case, or bDLink is "true" and _dest
     * starts with http: or mailto:. On denial it leaves a diagnostic string in the request
     * attribute AUTH_DEBUG.
     */
    public static boolean isSubMenuAllowed(HttpServletRequest request,String _dest,String bDLink) {
        
        HttpSession session = request.getSession();
        ArrayList user_auth = (ArrayList) session.getAttribute("USER_AUTH");
        // The list is loaded lazily over a connection opened and closed here; load failures are
        // only logged.
        if (user_auth == null) {
            Connection connection = null;
            try {
                connection = com.rennero.raymedi.common.util.DatabaseUtil.getConnection();
                initializeUserAuthAttribute(connection, request);
            } catch (Exception e) {
                logger.log(Level.INFO,"Exception while processing my", e);
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception e) {
                        logger.log(Level.INFO,"Exception while processing my", e);
                    }
                }
            }
            // Re-read because the loader stores the list in the session. If loading failed, an
            // empty list is used, so only the role or a direct link can still grant access.
            user_auth = (ArrayList) session.getAttribute("USER_AUTH");
            if(user_auth == null){
                logger.log(Level.INFO,"Critial user_auth is null in AuthUtil ");
                user_auth=new ArrayList(); // creating dummy list
            }
        }
        
        String seculityRole=(String) session.getAttribute("USER_ROLE");

        // do it only first time
        if(actionparam_notinitalize){
            // Same one-time tab list setup as in initializeUserAuthAttribute.
            if(!WebHQUtil.isTabListInitialized()){
                WebHQUtil.initializeStaticTabListDefn(request);
            }
            actionparam_notinitalize=false;
        }

        // dest should be of format - commonReport.do or
        // /commonReport.do - both works
        String _dest2 = "";
        if(_dest==null){
            _dest2= WebUtil.getSpecialActionPath(request);
        }
        else if (_dest.indexOf("javascript:popUp_parm('")>=0){
                // Takes the text between the first "('" and the first "')", e.g.
                // javascript:popUp_parm('commonReport.do?reportid=5') gives
                // commonReport.do?reportid=5.
                _dest2 =_dest.substring(_dest.indexOf("('")+2, _dest.indexOf("')"));
        }else if(_dest.indexOf(".do")>0){
            _dest2= WebUtil.getSpecialActionPath(_dest);
        }else if(_dest.indexOf(".html")>0){
            _dest2= WebUtil.getSpecialActionPath(_dest);
        }else{
            _dest2=_dest;
        }
        
        // Drops one leading slash so "/commonReport.do" and "commonReport.do" compare equal; a
        // lone "/" is kept as is.
        if (_dest2.length() > 1) {
            String last = _dest2.substring(0, 1);
            if ("/".equals(last)) {
                _dest2 = _dest2.substring(1);
            }
        }
        boolean b_dlink = false;

        if("true".equalsIgnoreCase(bDLink) && (_dest.startsWith("http:") || _dest.startsWith("mailto:")) ){
            b_dlink=true;
        }

        
        // Entries loaded from the menu query look like commonReport.do?reportid=123, so the
        // normalized path must match one of them exactly, including its query string.
        if( user_auth.contains(_dest2) || "admin".equalsIgnoreCase(seculityRole) || b_dlink || "SUPERUSER".equalsIgnoreCase(seculityRole)){
            return true;// case user is allowed
        }
        else{
            // The diagnostic records the raw href, the derived path, the lookup result, the role,
            // the direct-link flag, the full authorized list and the parameter config.
            StringBuilder sb=new StringBuilder(1024);
            sb.append("href="+_dest);sb.append(nl);
            sb.append("actionPath="+_dest2);sb.append(nl);            
            sb.append(nl);
            sb.append("contains==="+user_auth.contains(_dest2));sb.append(nl);
            sb.append("USErrole =="+seculityRole);sb.append(nl);
            sb.append("b_dlink="+b_dlink);sb.append(nl);

            sb.append("user_auth="+user_auth);sb.append(nl);
            sb.append("actinParamConfig="+WebUtil.actionParamConfig);sb.append(nl);
            request.setAttribute("AUTH_DEBUG", sb.toString());
            return false;
        }
        
        
    }
    

    /**
     * Sets USER_ROLE if it is absent, loads the authorized action paths into USER_AUTH and stores
     * the filtered menu tree in USER_M. The connection belongs to the caller and is not closed
     * here.
     */
    public static void initializeUserAuthAttribute(Connection connection, HttpServletRequest request) {
        // do it only first time
        if(actionparam_notinitalize){
            if(!WebHQUtil.isTabListInitialized()){
                WebHQUtil.initializeStaticTabListDefn(request);
            }
            actionparam_notinitalize=false;
        }
        HttpSession session = request.getSession();
        String _secRol=(String) session.getAttribute("USER_ROLE");
        String switchLogin=(String) session.getAttribute("SWITCH_LOGIN_ID");
        // With no role yet, the role is taken from the switch login id: admin or SUPERUSER,
        // otherwise an empty string, so USER_ROLE is no longer null after this call.
        if(_secRol==null){
            String sRole="";
            if("admin".equalsIgnoreCase(switchLogin)){
                sRole="admin";
            }else if("SUPERUSER".equalsIgnoreCase(switchLogin)){
                sRole="SUPERUSER";
            }
            session.setAttribute("USER_ROLE",sRole);
        }
        Statement statement = null;
        ResultSet rs = null;
            
            ArrayList user_menu_action = new ArrayList();
            LinkedHashMap mnu_actions=new LinkedHashMap();
            LinkedHashMap<Integer, Menu> menuTree_filtered=null;
            // The query looks the user up by SWITCH_LOGIN_ID.
            String usrName=switchLogin;
            String usrtype=(String) session.getAttribute("USER_TYPE");
            String roleid=(String) session.getAttribute("ROLE_ID");
    
            try {
                statement = connection.createStatement();
                String _viewUserMenuQry = getViewUserMenuQuery(usrName,usrtype,roleid);
                // The query is empty for the user name "admin", so no rows are read and USER_AUTH
                // becomes an empty list; such a user is then allowed through the role check
                // instead.
                if (_viewUserMenuQry.length() > 0) {
                    rs = DatabaseUtil.getResultSet(statement, _viewUserMenuQry);
                    while (rs.next()) {
                        String menu_id = rs.getString("MENU_ID");
                        String actionPath = rs.getString("ACTION");
                        // Rows with a null ACTION are skipped. A MENU_ID that does not parse as an
                        // integer throws, and the catch below then skips storing USER_AUTH and the
                        // tree.
                        if (actionPath != null) {
                            user_menu_action.add(actionPath);
                            mnu_actions.put(Integer.valueOf(menu_id), actionPath);
                        }
                    }
                    rs.close();
                }

                // add values to the session and set the variable
                session.setAttribute("USER_AUTH", user_menu_action);
                // Must follow the store of USER_AUTH, because filterMenuTree reads that list from
                // the session for negative-id entries.
                menuTree_filtered=  filterMenuTree(WebHQUtil.menuTree, mnu_actions, null,request);
            } catch (Exception e) {
                logger.log(Level.INFO,"Exception while processing my", e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (statement != null) {
                        statement.close();
                    }
                } catch (SQLException se) {
                    logger.log(Level.INFO,"Exception while processing my", se);
                }
            }
            // Stored even after a failure, in which case USER_M is set to null.
            session.setAttribute("USER_M",menuTree_filtered);
        
    }

    /**
     * This method filter menu tree based on whether menu item is allowed or not.
     * @return menu tree is filled with only pages that are allowed for submission.
     */
    private static LinkedHashMap<Integer, Menu> filterMenuTree(LinkedHashMap<Integer, Menu> menuTree_master,
                                            LinkedHashMap<Integer, String> mnu_actions, LinkedHashMap<Integer, String> button_actions,final HttpServletRequest request) {
        // Stays null when no entry at this level is kept; callers test the child result for null
        // before using it.
        LinkedHashMap<Integer, Menu> menuTree_f = null;
        Set<Integer> old_key = menuTree_master.keySet();
        Iterator<Integer> iterator = old_key.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Menu menu = menuTree_master.get(key);
            // An entry is kept when its id is among the authorized menu ids. Each kept entry is a
            // new Menu filled by copyMenu, and its URL and children are set on that new object
            // rather than on the master entry.
            if (mnu_actions.containsKey(menu.getMenuId())) {
                if (menuTree_f == null) {
                    menuTree_f = new LinkedHashMap();
                }
                Menu _menu = new Menu();
                menu.copyMenu(menu, _menu);
                if (button_actions != null && button_actions.containsKey(_menu.getMenuId())) {
                    _menu.setButtonSecurityEnabled(true);
                }
                menuTree_f.put(_menu.getMenuId(), _menu);
                if (menu.getChildMenu() != null) {
                    LinkedHashMap<Integer, Menu> tempMenu = filterMenuTree(menu.getChildMenu(), mnu_actions, button_actions,request);
                    // A parent whose URL is the placeholder "#firsttab#" takes the URL of its
                    // first kept child, in insertion order.
                    if ("#firsttab#".equalsIgnoreCase(menu.getMenuURL()) && tempMenu != null) {
                        Set<Integer> tempset = tempMenu.keySet();
                        Iterator<Integer> tempiterator = tempset.iterator();
                        if (tempiterator.hasNext()) {
                            Object tempkey = tempiterator.next();
                            _menu.setMenuURL(tempMenu.get(tempkey).getMenuURL());
                        }
                    }
                    _menu.setChildMenu(tempMenu);
                }
            } 
            // Security role entries (negative menu ids) are added when their URL is authorized
            else if(Integer.signum(menu.getMenuId()) == -1)
            {
                // Negative-id entries are matched on their URL against the session's USER_AUTH
                // list rather than on their id; their children are then filtered by the same
                // rules.
                ArrayList auth=(ArrayList) request.getSession().getAttribute("USER_AUTH");
                if(auth.contains(menu.getMenuURL()))
                {
                    if (menuTree_f == null) {
                        menuTree_f = new LinkedHashMap();
                    }
                    Menu _menu = new Menu();
                    menu.copyMenu(menu, _menu);
                    if (button_actions != null && button_actions.containsKey(_menu.getMenuId())) {
                        _menu.setButtonSecurityEnabled(true);
                    }
                    menuTree_f.put(_menu.getMenuId(), _menu);
                    if (menu.getChildMenu() != null) {
                        LinkedHashMap<Integer, Menu> tempMenu = filterMenuTree(menu.getChildMenu(), mnu_actions, button_actions,request);
                        if ("#firsttab#".equalsIgnoreCase(menu.getMenuURL()) && tempMenu != null) {
                            Set<Integer> tempset = tempMenu.keySet();
                            Iterator<Integer> tempiterator = tempset.iterator();
                            if (tempiterator.hasNext()) {
                                Object tempkey = tempiterator.next();
                                _menu.setMenuURL(tempMenu.get(tempkey).getMenuURL());
                            }
                        }
                        _menu.setChildMenu(tempMenu);
                    }
                }
            }
        }
        return menuTree_f;
    }

    /**
     * This method returns menu items query to be used to retrive menu items based on role of logged in user.
     * @param roleID Role ID of logged in user
     * @return String US_Menu_Items_Query
     */
    public static String getViewUserMenuQuery(
             String usrName,String usrType,String roleID) throws Exception {
        // Returns an empty string for "admin", otherwise a SELECT yielding MENU_ID and ACTION
        // columns for the user's permitted web reports.
        StringBuilder query = new StringBuilder(512);     
                
        String eco="";
        String andCond="";        
        
        // For base product DE, table names get the "raymedi.." prefix and menus named "-" are
        // excluded; otherwise report ids are limited to below 20000.
        if("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)){
            eco="raymedi..";
            andCond=" AND RSM_MENU_NAME <> '-' ";
        }else {
            andCond=" and mrb_id < 20000 ";
        }
        
        // This comparison is case-sensitive, unlike the role checks elsewhere in the class.
        if (!"admin".equals(usrName)) {
            // ROLE-type users are matched on their role id through the menu-role table; all other
            // users are matched on their employee user id through the exceptional-menu table.
            if ("ROLE".equalsIgnoreCase(usrType)) {                
                // ACTION is built as commonReport.do?reportid= plus the menu code name, e.g. code
                // 123 gives commonReport.do?reportid=123, the same form isSubMenuAllowed compares
                // against.
                query.append("SELECT DISTINCT RSM.RSM_MENU_ID MENU_ID, ('commonReport.do?reportid='+cast(RSM.RSM_MENU_CODE_NAME as varchar)) ACTION "); 
                query.append("from "+ eco +"RSM_MENU_ROLE rmr ");
                query.append("inner join "+ eco +"RSM_MENU_MASTER RSM on (rmr.RMR_MENU_ID = RSM.RSM_MENU_ID) ");
                query.append("inner join MED_REPORT_BASE mrb on cast(mrb.MRB_ID as varchar) = RSM.RSM_MENU_CODE_NAME ");
                query.append(" Where RSM_SCREEN_ENABLED = 1 and mrb.MRB_ISWEBRPT=1 and rmr.rmr_role_id=" + roleID + " ");
                query.append(andCond);
                
            } else {
                // escape quotes so the user name stays inside the string literal
                String safeUsrName = usrName == null ? null : usrName.replace("'", "''");
                query.append("SELECT DISTINCT RSM.RSM_MENU_ID MENU_ID, ('commonReport.do?reportid='+cast(RSM.RSM_MENU_CODE_NAME as varchar)) ACTION ");                
                query.append("from "+ eco +"RSM_EXCEPTIONAL_MENUS rem ");
                query.append("inner join "+ eco +"RSM_MENU_MASTER RSM on (rem.REM_MENU_ID = RSM.RSM_MENU_ID) ");
                query.append("inner join MED_REPORT_BASE mrb on cast(mrb.MRB_ID as varchar) = RSM.RSM_MENU_CODE_NAME ");
                query.append("inner join "+ eco +"RSM_EMPLOYEE_MASTER emp on (emp.REM_EMP_ID = rem.REM_EMP_ID)");
                query.append(" Where RSM_SCREEN_ENABLED = 1 and mrb.MRB_ISWEBRPT=1 and emp.REM_EMP_USERID = '" + safeUsrName + "' ");
                query.append(andCond);
            }
        }
               
        return query.toString();
    }
    
    /**
     * True only for the admin or SUPERUSER role ignoring case; a missing role gives false.
     */
    public static boolean isAdminUser(HttpServletRequest request){
      
         HttpSession session = request.getSession();
        String _secRol=(String) session.getAttribute("USER_ROLE");
        if("admin".equalsIgnoreCase(_secRol) || "SUPERUSER".equalsIgnoreCase(_secRol) ){
            return true;
        }    
        return false;  
    }
}
