package com.rennero.raymedi.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the query of a searchable list page from the list's base query and the
 * search and sort fields the page sends.
 */
public class SearchAction {

    private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern ORDER_BY = Pattern.compile("(?is)\\sorder\\s+by\\s");

    /**
     * The base query limited by the request's search (parameters searchField and
     * searchValue: rows whose column contains the value) and by condition when given,
     * sorted by the request's sortField and sortOrder (ASC/DESC), else by defaultOrder.
     * The base query's own ORDER BY is dropped, as the list is sorted from outside.
     */
    public static String searchAction(String query, String condition, HttpServletRequest request, String defaultOrder) {
        String base = query.trim();
        Matcher m = ORDER_BY.matcher(base);
        int orderAt = -1;
        while (m.find()) {
            orderAt = m.start();
        }
        String head = orderAt >= 0 ? base.substring(0, orderAt) : "";
        if (orderAt >= 0 && head.replaceAll("[^(]", "").length() == head.replaceAll("[^)]", "").length()) { // not inside brackets
            base = head;
        }
        StringBuilder sql = new StringBuilder(base.length() + 128);
        sql.append("select * from (").append(base).append(") search_rows");

        String where = "";
        String field = request.getParameter("searchField");
        String value = request.getParameter("searchValue");
        if (field != null && COLUMN.matcher(field.trim()).matches() && value != null && value.trim().length() > 0) {
            where = field.trim() + " like '%" + value.trim().replace("'", "''") + "%'";
        }
        if (condition != null && condition.trim().length() > 0) {
            where = where.length() > 0 ? where + " and (" + condition + ")" : condition;
        }
        if (where.length() > 0) {
            sql.append(" where ").append(where);
        }

        String order = defaultOrder;
        String sortField = request.getParameter("sortField");
        if (sortField != null && COLUMN.matcher(sortField.trim()).matches()) {
            String sortOrder = request.getParameter("sortOrder");
            order = sortField.trim() + ("desc".equalsIgnoreCase(sortOrder == null ? "" : sortOrder.trim()) ? " DESC" : " ASC");
        }
        if (order != null && order.trim().length() > 0) {
            sql.append(" order by ").append(order.trim());
        }
        return sql.toString();
    }
}
