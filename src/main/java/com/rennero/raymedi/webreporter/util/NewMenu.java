/*
 * One node of a menu tree. parentId names the parent entry's menuId, and childMenu holds the
 * entries below it.
 */
package com.rennero.raymedi.webreporter.util;

import java.util.List;

/**
 * One entry of a user's report menu tree.
 */
public class NewMenu {

    private int menuId;
    private String menuName;
    private String menuLink;
    /**
     * A primitive int, so an unset parent reads as 0.
     */
    private int parentId;
    /**
     * Null until set, so code walking the tree must treat null as no children.
     */
    private List<NewMenu> childMenu;

    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getMenuLink() {
        return menuLink;
    }

    public void setMenuLink(String menuLink) {
        this.menuLink = menuLink;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public List<NewMenu> getChildMenu() {
        return childMenu;
    }

    public void setChildMenu(List<NewMenu> childMenu) {
        this.childMenu = childMenu;
    }
}
