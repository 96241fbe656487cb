/*
 * Builds, once per application, lookup tables from Tiles definitions and serves them per request.
 * The tables are: the sub-tab node list for each link, the sub-menu definition name for each link,
 * the node list for each tab definition, and a three-level menu tree. The first call to
 * getSubTabList, getSubMenuName or initializeStaticTabListDefn runs initializeTabLists, which
 * reads the "subTabList" tabs, then the "header.menu" links, then builds the tree; it also records
 * each link's query-parameter names into WebUtil.actionParamConfig. Request lookups key the link
 * maps by WebUtil.getSpecialActionPath. Every error is logged at INFO and swallowed, so a table
 * can be left partly filled.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.forms.TileMenuBean;
import com.rennero.raymedi.common.util.Menu;
import com.rennero.raymedi.common.util.WebUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.tiles.ComponentDefinition;
import org.apache.struts.tiles.TilesUtil;
import org.apache.struts.tiles.beans.SimpleMenuItem;

public class WebHQUtil {

  private static final Logger logger = Logger.getLogger("WebHQUtil.class");

  /**
   * Maps a tab definition name to its "subTabNodes" list. It is filled during initialization and
   * read by getAuthLinkFromTab to find the first node the user may open.
   */
  private static final Map tabNodesByTab = new HashMap();
  /**
   * Maps a node link, as written in the definition and including any query string, to the whole
   * node list of the tab holding it. A non-null value marks initialization as started; it is
   * assigned before any definition is read, so a failure part-way is never retried.
   */
  private static Map subTabLinks = null;
  /**
   * Maps a link to the name of its sub-menu definition. Tab links are stored first and header-menu
   * links second, so a link found in both ends up with the header sub-menu name.
   */
  private static Map linkSubMenuNames = null;
  /**
   * Level-1 menu id mapped to its Menu, whose children hold level-2 and level-3 maps. It is filled
   * once by buildMenuTree and never cleared.
   */
  public static final LinkedHashMap<Integer, Menu> menuTree = new LinkedHashMap<Integer, Menu>();

  /**
   * Synchronized, with the null check inside, so only one thread fills the maps even when several
   * callers pass the unsynchronized check at once. One linkParams map is passed to every
   * registerLinkParams call, so each path's parameter names are compared with the first set seen
   * from any definition.
   */
  private static synchronized void initializeTabLists(HttpServletRequest request, ServletContext servletContext) {
    if (subTabLinks == null) {
      subTabLinks = new HashMap();
      linkSubMenuNames = new HashMap();
      HashMap linkParams = new  HashMap();

      try {
        ComponentDefinition subTabDefn = null;

        //Fill subTabLinks (map of link path to tab list)
        if ((subTabDefn = TilesUtil.getDefinition("subTabList", request, servletContext)) != null) {

          List subTabItems = (List) subTabDefn.getAttribute("subTabList.items");

          // Each item's value names another Tiles definition that describes one tab.
          for (int i = 0; i < subTabItems.size(); i++) {
            SimpleMenuItem subtabItem = (SimpleMenuItem) subTabItems.get(i);
            String tabDefnName = subtabItem.getValue();
            ComponentDefinition tabDefn;

            if ((tabDefn = TilesUtil.getDefinition(tabDefnName, request, servletContext)) != null) {
              String subMenuName = (String) tabDefn.getAttribute("subMenu");
              List subTabNodes;

              // A tab without "subTabNodes" is logged and skipped, and it never enters
              // tabNodesByTab. getAuthLinkFromTab then treats it as an unknown tab.
              if ((subTabNodes = (List) tabDefn.getAttribute("subTabNodes")) == null) {
                Exception error = new Exception("subTabNodes is not defined for tab "+ tabDefnName);
                logger.log(Level.INFO, "Exception while processing my", error);
              }
              else {
                // save by tabname so we can find first authorized node for menu generation
                tabNodesByTab.put(tabDefnName, subTabNodes);

                for (int j = 0; j < subTabNodes.size(); j++) {
                  TileMenuBean tab = (TileMenuBean) subTabNodes.get(j);
                  String tabLink;
                  String subMenuPath = tabLink = tab.getLink();
                  if (tabLink != null) {
                    registerLinkParams(linkParams, tabLink);
                    // When a link occurs in two tabs, the first tab keeps it and the second is
                    // only logged.
                    if (subTabLinks.get(subMenuPath) == null) {
                      subTabLinks.put(subMenuPath, subTabNodes);
                    }
                    else {
                      Exception error = new Exception("Duplicate key ("+subMenuPath+") exists in the tab '"+tabDefnName+"' in tiles-defs.xml");
                      logger.log(Level.INFO, "Exception while processing my", error);                      
                    }
                    // The "subMenu" attribute is optional; without it the tab's links get no
                    // sub-menu name here.
                    if (subMenuName != null) {
                      linkSubMenuNames.put(subMenuPath, subMenuName);
                    }
                  }
                }
              }
            }
          }
        }

        // Runs even when "subTabList" is missing, so header links and the menu tree are still
        // loaded.
        loadHeaderMenuLinks(linkParams, request, servletContext);
        buildMenuTree(request, servletContext);

      } catch (Exception e) {
        logger.log(Level.INFO, "Exception while processing my", e);
      }
    }
  }

  /**
   * Walks the "header.menu" tabList; for each entry it opens the definition named by its submenu
   * and reads that definition's "subList". Each non-null link is registered for its parameters and
   * mapped to the sub-menu definition name. A missing sub-menu definition is skipped, but a
   * definition without "subList" throws, which stops the remaining entries.
   */
  private static void loadHeaderMenuLinks(Map linkParams, HttpServletRequest request, ServletContext servletContext){

    String subMenu;
    try {
      List subList;
      ComponentDefinition subMenuDefn = null;

      //Fill linkSubMenuNames (map of link path to sub menu name)
      if ((subMenuDefn = TilesUtil.getDefinition("header.menu", request, servletContext)) != null) {
        List tabList = (List) subMenuDefn.getAttribute("tabList");

        // An absent tabList is treated as empty, so nothing is loaded and nothing is logged.
        if(tabList == null){
          tabList = new ArrayList(0);
        }

        for (int i = 0; i < tabList.size(); i++) {
          TileMenuBean tmb = (TileMenuBean) tabList.get(i);
          subMenu = tmb.getSubmenu();
          if ((subMenuDefn = TilesUtil.getDefinition(subMenu, request, servletContext)) != null) {
            subList = (List) subMenuDefn.getAttribute("subList");

            for (int j = 0; j < subList.size(); j++) {
              TileMenuBean mb = (TileMenuBean) subList.get(j);
              String subMenuLink;
              String subMenuPath = subMenuLink = mb.getLink();
              if (subMenuLink != null) {
                registerLinkParams(linkParams, subMenuLink);
                linkSubMenuNames.put(subMenuPath, subMenu);
              }
            }
          }
        }
      }
      else {
        // Thrown only to reach the logging in the catch below; no links are added.
        throw new Exception("Unnable to get the header.menu..... defn");
      }
    } catch (Exception ex) {
      logger.log(Level.INFO, "Exception while processing my", ex);
    }
  }

  /**
   * Splits the link at its first '?' and keeps the names of the query parameters in order. For
   * example, "/a.do?x=1&y=2" gives path "/a.do" and names {"x","y"}. A link without '?', or with
   * '?' as its first character, is a path with no parameters.
   */
  private static void registerLinkParams(Map linkParams, String subMenuLink){

    //map from subMenu to its allowed params
    int index = subMenuLink.indexOf('?');
    String[] p_params;
    String subMenuPath;
    if (index > 0) {
      subMenuPath = subMenuLink.substring(0, index);
      String p_params_q = subMenuLink.substring(index+1);

      // For "/commonReport.do", a query with no "dsname" text anywhere (keys or values) gets
      // "&dsname=dummy" appended. So "/commonReport.do?r=5" yields the names {"r","dsname"}.
      if("/commonReport.do".equals(subMenuPath) ||
              "/commonReport.do".equals(subMenuPath)){
        if(p_params_q.indexOf("dsname") < 0){
          p_params_q += "&dsname=dummy";
        }
      }

      String[] p_params_q_split = p_params_q.split("&");
      p_params = new String[p_params_q_split.length];

      for (int i = 0; i < p_params_q_split.length; i++){
        index = p_params_q_split[i].indexOf('=');
        String key = null;
        // A pair without '=' or starting with '=' gets a null name and is logged. An empty query,
        // as in "/a.do?", splits into one empty pair and takes this path.
        if (index > 0) {
          key = p_params_q_split[i].substring(0,index);
        }else{
          Exception error = new Exception("No = symbol found in the params... for the link "+ subMenuLink);
          logger.log(Level.INFO, "Exception while processing my", error);
        }
        p_params[i] = key;
      }
    }
    else {
      subMenuPath = subMenuLink;
      p_params = new String[0];
    }

    // Only the first parameter list seen for a path is stored; later lists with the same path are
    // compared with it by count, then by position, and any mismatch is only logged.
    if(linkParams.get(subMenuPath) != null) {
      String[] m_params = (String[]) linkParams.get(subMenuPath);
      //compare whether same params are there
      if(p_params.length != m_params.length){
        Exception error = new Exception ("Number of params differs between the two defn. for the link "+ 
                                              subMenuLink +
                                              " p_params Vs m_params "+
                                              WebHQUtil.paramsToString(p_params)+" Vs "+
                                              WebHQUtil.paramsToString(m_params));
        logger.log(Level.INFO, "Exception while processing my", error);
      }
      else{
        for (int i =0; i<m_params.length; i++){
          if(!p_params[i].equals(m_params[i])){
            Exception error = new Exception ("Params  value differs between the two defn. for the link "+ 
                        subMenuLink +
                        " p_params Vs m_params "+
                        WebHQUtil.paramsToString(p_params)+" Vs "+
                        WebHQUtil.paramsToString(m_params));
            logger.log(Level.INFO, "Exception while processing my", error);
          }
        }
      }
    }
    else{
      linkParams.put(subMenuPath, p_params);
    }

    // update param configuration in WebUtil

    if(p_params.length > 0){
      String key = "";
      if(!subMenuPath.startsWith("/")){
        key += "/";
      }

      key += subMenuPath;

      WebUtil.actionParamConfig.put(key, p_params);
    }
    
  }

  /**
   * Formats names for the mismatch messages. For example, {"x","y"} becomes {"x" ,"y" }, and an
   * empty array becomes {}.
   */
  private static String paramsToString(String[] params){

    StringBuilder sb = new StringBuilder(1024);
    sb.append("{");
    for(int i =0; i < params.length; i++){
      if(i!=0){
        sb.append(",");
      }
      sb.append("\"" + params[i] + "\"");
      sb.append(" ");
    }
    sb.append("}");
    return sb.toString();

  }

  /**
   * Returns the node list of the tab holding the current action path, or null when that path was
   * not registered as a tab link. The key must match the link text exactly, query string included.
   */
  public static List getSubTabList(HttpServletRequest request, ServletContext servletContext) {
    if (!isTabListInitialized()) {
      initializeTabLists(request, servletContext);
    }

    String p_actionPath = WebUtil.getSpecialActionPath(request);
    List p_subTabList = null;

    p_subTabList = (List) subTabLinks.get(p_actionPath);

    return p_subTabList;
  }

  /**
   * Returns the sub-menu definition name for the current action path, or null when none was
   * recorded.
   */
  public static String getSubMenuName(HttpServletRequest request, ServletContext servletContext) {
    if (!isTabListInitialized()) {
      initializeTabLists(request, servletContext);
    }

    String p_actionPath = WebUtil.getSpecialActionPath(request);
    String p_subMenuName = null;

    p_subMenuName = (String) linkSubMenuNames.get(p_actionPath);
    return p_subMenuName;
  }
  /**
   * True as soon as initialization has begun, even if it later failed.
   */
  public static synchronized boolean isTabListInitialized(){
    if(subTabLinks != null){
      return true;
    }
    return false;
  }

  /**
   * Takes the servlet context from the request's session; getSession() creates a session when the
   * request has none.
   */
  public static synchronized void initializeStaticTabListDefn(HttpServletRequest request){
    if(!isTabListInitialized()){
      initializeTabLists(request,request.getSession().getServletContext());
    }
  }

  /**
   * Returns the first link in the tab's node list that AuthUtil.isSubMenuAllowed permits, checking
   * node link and direct link in list order. It returns "" when no node is allowed or the tab is
   * unknown. The answer, "" included, is cached in the session, so a later change in permissions
   * is not seen within that session. It reads tabNodesByTab directly and does not start
   * initialization.
   */
  public static String getAuthLinkFromTab(HttpServletRequest request, String tabname) {

    // check in session first.
    HttpSession session = request.getSession();
    // The session attribute must be a HashMap or this cast throws.
    Map tabMenuMap = (HashMap) session.getAttribute("tabmenumap");

    if (tabMenuMap == null) {
      tabMenuMap = new HashMap();
      session.setAttribute("tabmenumap", tabMenuMap);
    }

    String result = (String) tabMenuMap.get(tabname);

    // Run thru each node here and get first allowed tab
    if(result == null){
      List subTabNodes = (List) tabNodesByTab.get(tabname);
      if(subTabNodes != null) {
        for (int i=0; i<subTabNodes.size(); i++) {
          TileMenuBean node = (TileMenuBean) subTabNodes.get(i);
          String subMenu = node.getLink();

          if(AuthUtil.isSubMenuAllowed(request, subMenu, node.getDirectLink())){
            result = subMenu;
            break;
          }
        }
        if(result == null) {
          result = "";
        }
      }
      else {
        Exception error = new Exception("tabname "+ tabname+ " is invalid.... Please check tiles-defs.xml file");
        logger.log(Level.INFO, "Exception while processing my", error);
        result =  "";
      } 
      tabMenuMap.put(tabname, result); // load into cached map in the session
    }
    return result;
  }

  /*
   * Builds the three-level menu tree from the tile menu definitions.
   * Entries without a menu id get negative local ids.
   */
  private static void buildMenuTree(HttpServletRequest request, ServletContext servletContext) {

    // Level-1 entries come from the "header.menu" tabList, level-2 entries from each entry's
    // submenu definition "subList", and level-3 entries from the "subTabNodes" of the definition
    // named by a level-2 tabname. Menu order is the index in each list. A level-1 entry without a
    // numeric menuid throws NumberFormatException, which ends the build with earlier entries
    // already in menuTree.
    try {
      int level2LocalId = -1;
      int level3LocalId = -1;
      ComponentDefinition menuDefn = null;

      if ((menuDefn = TilesUtil.getDefinition("header.menu", request, servletContext)) != null) {
        List tabList = (List) menuDefn.getAttribute("tabList");

        if (tabList == null) {
          tabList = new ArrayList(0);
        }
        for (int i = 0; i < tabList.size(); i++) {
          TileMenuBean mLevel1Menu = (TileMenuBean) tabList.get(i);

          String subMenuDefnName = mLevel1Menu.getSubmenu();
          Menu level1Menu = new Menu();
          level1Menu.setMenuId(Integer.parseInt(mLevel1Menu.getMenuid()));
          level1Menu.setMenuLevel(1);
          level1Menu.setMenuName(mLevel1Menu.getValue());
          level1Menu.setMenuShortName(mLevel1Menu.getId());
          level1Menu.setMenuURL(mLevel1Menu.getLink());
          level1Menu.setMenuTarget(mLevel1Menu.getTarget());
          // Level-1 menus use 0 as their parent id.
          level1Menu.setParentMenuId(0);
          level1Menu.setDisplayMenu(mLevel1Menu.getDisplaymenu());
          level1Menu.setMenuOrder(i);

          LinkedHashMap<Integer, Menu> level2Map = null;
          ComponentDefinition level2Defn = TilesUtil.getDefinition(subMenuDefnName, request, servletContext);
          if (level2Defn != null) {
            // Local ids restart at -1 for each level-1 menu, so they are unique only within one
            // level-2 map.
            level2LocalId = -1;
            level2Map = new LinkedHashMap<Integer, Menu>();
            List subMenuList = (List) level2Defn.getAttribute("subList");
            for (int j = 0; j < subMenuList.size(); j++) {
              TileMenuBean mLevel2Menu = (TileMenuBean) subMenuList.get(j);
              String tabnameDefnName = mLevel2Menu.getTabname();
              String level2Display = mLevel2Menu.getDisplaymenu();

              Menu level2Menu = new Menu();
              if (mLevel2Menu.getMenuid() != null) {
                level2Menu.setMenuId(Integer.parseInt(mLevel2Menu.getMenuid()));
              }
              else {
                // Decrements only when the current id is already taken. Tracing three id-less
                // entries: the first sees an empty map and gets -1, the second finds -1 and gets
                // -2, and the third gets -3.
                if (level2Map.containsKey(level2LocalId)) {
                  level2LocalId--;
                }
                level2Menu.setMenuId(level2LocalId);
              }
              level2Menu.setMenuLevel(2);
              level2Menu.setMenuName(mLevel2Menu.getValue());
              level2Menu.setMenuShortName(mLevel2Menu.getId());
              level2Menu.setMenuURL(mLevel2Menu.getLink());
              level2Menu.setMenuTarget(mLevel2Menu.getTarget());
              level2Menu.setParentMenuId(Integer.parseInt(mLevel1Menu.getMenuid()));
              level2Menu.setMenuIcon(mLevel2Menu.getIcon());
              level2Menu.setMenuResources(mLevel2Menu.getResource());
              level2Menu.setDisplayMenu(level2Display);
              level2Menu.setMenuOrder(j);

              ComponentDefinition level3Defn;
              // Restarted for each level-2 entry, so level-3 local ids repeat across different
              // level-2 parents.
              level3LocalId = -1;
              LinkedHashMap<Integer, Menu> level3Map;

              if (tabnameDefnName != null) {
                if ((level3Defn = TilesUtil.getDefinition(tabnameDefnName, request, servletContext)) != null) {
                  level3Map = new LinkedHashMap<Integer, Menu>();
                  List subTabNodes = (List) level3Defn.getAttribute("subTabNodes");
                  for (int k = 0; k < subTabNodes.size(); k++) {
                    TileMenuBean mLevel3Menu = (TileMenuBean) subTabNodes.get(k);
                    String level3Display = mLevel3Menu.getDisplaymenu();
                    Menu level3Menu = new Menu();
                    if (mLevel3Menu.getMenuid() != null) {
                      level3Menu.setMenuId(Integer.parseInt(mLevel3Menu.getMenuid()));
                    }
                    else {
                      if (level3Map.containsKey(level3LocalId)) {
                        level3LocalId--;
                      }
                      level3Menu.setMenuId(level3LocalId);
                    }
                    level3Menu.setMenuLevel(3);
                    level3Menu.setMenuName(mLevel3Menu.getValue());
                    level3Menu.setMenuShortName(mLevel3Menu.getId());
                    level3Menu.setMenuURL(mLevel3Menu.getLink());
                    level3Menu.setMenuTarget(mLevel3Menu.getTarget());
                    level3Menu.setMenuIcon(mLevel3Menu.getIcon());
                    if(mLevel1Menu.getMenuid() != null) {
                      // The parent is the level-2 id, which may be a negative local id.
                      level3Menu.setParentMenuId(level2Menu.getMenuId());
                    }
                    level3Menu.setChildMenu(null);
                    level3Menu.setDisplayMenu(level3Display);
                    level3Menu.setMenuOrder(k);
                    if (mLevel3Menu.getMenuid() != null) {
                      level3Map.put(Integer.valueOf(mLevel3Menu.getMenuid()), level3Menu);
                    }
                    else {
                      level3Map.put(level3LocalId, level3Menu);
                    }
                  }
                  level2Menu.setChildMenu(level3Map);
                }
              }

              // An entry with an explicit menuid equal to an earlier key replaces that entry in
              // the map.
              if (mLevel2Menu.getMenuid() != null) {
                level2Map.put(Integer.valueOf(mLevel2Menu.getMenuid()), level2Menu);
              }
              else {
                level2Map.put(level2LocalId, level2Menu);
              }
            }
          }

          // Null when the level-1 submenu definition is missing.
          level1Menu.setChildMenu(level2Map);
          // A repeated level-1 id replaces the earlier Menu but keeps its first insertion
          // position, as LinkedHashMap does.
          menuTree.put(Integer.valueOf(mLevel1Menu.getMenuid()), level1Menu);
        }
      }
      else {
        // Without "header.menu" the tree stays empty; the exception is only logged.
        throw new Exception("Unnable to get the header.menu..... defn");
      }
    }
    catch (Exception e) {
      logger.log(Level.INFO, "Exception while processing my", e);
    }
  }

}
