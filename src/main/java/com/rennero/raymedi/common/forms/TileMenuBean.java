package com.rennero.raymedi.common.forms;

import org.apache.struts.tiles.beans.SimpleMenuItem;

/**
 * A menu entry of tiles-defs.xml (a bean in a putList: the header tabs, their sub
 * menus and the sub tabs). Besides the value (label), link, icon and tooltip of a
 * Tiles menu item it has the menu id, the definition names of its sub menu and
 * tab list, and how it is shown.
 */
public class TileMenuBean extends SimpleMenuItem {

    private static final long serialVersionUID = 1L;

    private String id;
    private String menuid;
    private String submenu;
    private String tabname;
    private String target;
    private String displaymenu;
    private String resource;
    private String directLink;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMenuid() {
        return menuid;
    }

    public void setMenuid(String menuid) {
        this.menuid = menuid;
    }

    public String getSubmenu() {
        return submenu;
    }

    public void setSubmenu(String submenu) {
        this.submenu = submenu;
    }

    public String getTabname() {
        return tabname;
    }

    public void setTabname(String tabname) {
        this.tabname = tabname;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getDisplaymenu() {
        return displaymenu;
    }

    public void setDisplaymenu(String displaymenu) {
        this.displaymenu = displaymenu;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /** "true" when the link leads outside the application (http: or mailto:) and needs no menu right. */
    public String getDirectLink() {
        return directLink;
    }

    public void setDirectLink(String directLink) {
        this.directLink = directLink;
    }
}
