package com.rennero.raymedi.webreporter.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the records of a handler's query for the Smart API read handlers (Customer): the query is
 * taken as a table whose columns are the attribute names, filtered by the search criteria
 * (maps {"attribute": name, "value": value}, compared with =), ordered and cut to one page.
 */
public class POSDataAccessor {

    private static final Logger logger = Logger.getLogger("POSDataAccessor.class");

    private POSDataAccessor() {
    }

    /**
     * The records of the query matching the search criteria, in the given order (or by the id
     * attribute when a page is asked without order), page counting from 1. A limit of 0 reads all.
     */
    public static ResultSet findAll(List searchCriteriaList, String orderBy, int page, int limit, String idAttributeName,
            String query, Connection connection) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT * FROM (").append(query).append(") POS_DATA");
        appendWhere(sql, searchCriteriaList);
        if (orderBy != null && orderBy.trim().length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        } else if (limit > 0) {
            sql.append(" ORDER BY ").append(idAttributeName);
        }
        if (limit > 0) {
            int start = page > 1 ? (page - 1) * limit : 0;
            sql.append(" OFFSET ").append(start).append(" ROWS FETCH NEXT ").append(limit).append(" ROWS ONLY");
        }
        logger.log(Level.FINE, "POS data query: " + sql);
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        try {
            bind(statement, searchCriteriaList);
            statement.closeOnCompletion(); // closing the rows closes the statement
            return statement.executeQuery();
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    /** The number of records of the query matching the search criteria. */
    public static int getCount(List searchCriteriaList, String query, Connection connection) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM (").append(query).append(") POS_DATA");
        appendWhere(sql, searchCriteriaList);
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        try {
            bind(statement, searchCriteriaList);
            ResultSet rs = statement.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } finally {
            statement.close();
        }
    }

    private static void appendWhere(StringBuilder sql, List searchCriteriaList) {
        if (searchCriteriaList == null) {
            return;
        }
        String joiner = " WHERE ";
        for (Object item : searchCriteriaList) {
            sql.append(joiner).append(((Map) item).get("attribute")).append(" = ?");
            joiner = " AND ";
        }
    }

    private static void bind(PreparedStatement statement, List searchCriteriaList) throws SQLException {
        if (searchCriteriaList == null) {
            return;
        }
        int index = 1;
        for (Object item : searchCriteriaList) {
            statement.setObject(index++, ((Map) item).get("value"));
        }
    }
}
