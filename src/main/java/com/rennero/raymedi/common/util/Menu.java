/*
 * A serializable node of the menu tree. Each node is filled field by field through its setters and
 * is linked to its child nodes through childMenu. copyMenu copies one node's values onto another
 * node but leaves that node's children as they were.
 */
package com.rennero.raymedi.common.util;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * One entry of the menu tree built from the tile menu definitions: level 1 tabs,
 * level 2 menus and level 3 sub tabs, each holding its children by menu id.
 */
public class Menu implements Serializable {

    /**
     * The fixed version number lets serialized menus be read back for as long as their fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private int menuId;
    private int menuLevel;
    private String menuName;
    private String menuShortName;
    private String menuURL;
    private String menuTarget;
    private int parentMenuId;
    private String displayMenu;
    private int menuOrder;
    private String menuIcon;
    private String menuResources;
    private boolean buttonSecurityEnabled;
    /**
     * Children are keyed by menu id, and LinkedHashMap keeps them in the order they were added,
     * not by menuOrder. The map stays null until setChildMenu is called.
     */
    private LinkedHashMap<Integer, Menu> childMenu;

    /** Copies every field but the children from one menu to another. */
    public void copyMenu(Menu from, Menu to) {
        // The method works only on from and to, never on this. The target keeps its own childMenu,
        // so copying a node does not move its subtree.
        to.menuId = from.menuId;
        to.menuLevel = from.menuLevel;
        to.menuName = from.menuName;
        to.menuShortName = from.menuShortName;
        to.menuURL = from.menuURL;
        to.menuTarget = from.menuTarget;
        to.parentMenuId = from.parentMenuId;
        to.displayMenu = from.displayMenu;
        to.menuOrder = from.menuOrder;
        to.menuIcon = from.menuIcon;
        to.menuResources = from.menuResources;
        to.buttonSecurityEnabled = from.buttonSecurityEnabled;
    }

    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    public void setMenuLevel(int menuLevel) {
        this.menuLevel = menuLevel;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public void setMenuShortName(String menuShortName) {
        this.menuShortName = menuShortName;
    }

    public String getMenuURL() {
        return menuURL;
    }

    public void setMenuURL(String menuURL) {
        this.menuURL = menuURL;
    }

    public void setMenuTarget(String menuTarget) {
        this.menuTarget = menuTarget;
    }

    public void setParentMenuId(int parentMenuId) {
        this.parentMenuId = parentMenuId;
    }

    public void setDisplayMenu(String displayMenu) {
        this.displayMenu = displayMenu;
    }

    public void setMenuOrder(int menuOrder) {
        this.menuOrder = menuOrder;
    }

    public void setMenuIcon(String menuIcon) {
        this.menuIcon = menuIcon;
    }

    public void setMenuResources(String menuResources) {
        this.menuResources = menuResources;
    }

    public void setButtonSecurityEnabled(boolean buttonSecurityEnabled) {
        this.buttonSecurityEnabled = buttonSecurityEnabled;
    }

    /**
     * Returns the live map, so adding or removing through it changes this node's children
     * directly.
     */
    public LinkedHashMap<Integer, Menu> getChildMenu() {
        return childMenu;
    }

    /**
     * The map is stored as given, so two menus given the same map share one set of children.
     */
    public void setChildMenu(LinkedHashMap<Integer, Menu> childMenu) {
        this.childMenu = childMenu;
    }
}
