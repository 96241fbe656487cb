package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Query helpers over ConnectionUtil's connections. A result set asked for without a
 * connection is read whole into a disconnected, scrollable row set, so that its
 * connection is closed at once.
 */
public class DatabaseUtil {

    private static final Logger logger = Logger.getLogger("DatabaseUtil.class");

    /** Set by NetTrade when the POS and NetTrade share the database. */
    public static boolean pos_nt = false;

    public static Connection getConnection() throws SQLException {
        return ConnectionUtil.getConnection();
    }

    public static ResultSet getResultSet(CharSequence query) throws SQLException {
        return getResultSet(query.toString(), 0);
    }

    /** The rows of the query (at most maxRows when above 0), detached from their connection. */
    public static ResultSet getResultSet(String query, int maxRows) throws SQLException {
        try (Connection con = ConnectionUtil.getConnection();
                Statement st = con.createStatement()) {
            if (maxRows > 0) {
                st.setMaxRows(maxRows);
            }
            try (ResultSet rs = st.executeQuery(query)) {
                CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
                rows.populate(rs);
                return rows;
            }
        }
    }

    public static ResultSet getResultSet(Connection con, String query) throws SQLException {
        return getResultSet(con, query, 0);
    }

    /** A scrollable result set on the connection; closeStatement(rs) closes its statement. */
    public static ResultSet getResultSet(Connection con, String query, int maxRows) throws SQLException {
        Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        if (maxRows > 0) {
            st.setMaxRows(maxRows);
        }
        try {
            return st.executeQuery(query);
        } catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    /** A result set of the query with its ? parameters; closeStatement(rs) closes its statement. */
    public static ResultSet getResultSet(Connection con, String query, String... params) throws SQLException {
        PreparedStatement ps = prepare(con, query, params);
        try {
            return ps.executeQuery();
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    public static ResultSet getResultSet(Statement st, String query) throws SQLException {
        return st.executeQuery(query);
    }

    /** The first column of the first row, or null when there is no row. */
    public static String getString(String query) throws SQLException {
        try (Connection con = ConnectionUtil.getConnection()) {
            return getString(con, query);
        }
    }

    public static String getString(Connection con, String query) throws SQLException {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The first column of the first row of the query with its ? parameters, or null when there is no row. */
    public static String getString(Connection con, String query, String... params) throws SQLException {
        try (PreparedStatement ps = prepare(con, query, params); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static boolean isRecordExists(Connection con, String query) throws SQLException {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next();
        }
    }

    /** Runs an update on a new connection; the count of rows it changed. */
    public static int executeQuery(String query) throws SQLException {
        try (Connection con = ConnectionUtil.getConnection()) {
            return executeQuery(con, query);
        }
    }

    /** Runs an update with its ? parameters on a new connection. */
    public static int executeQuery(String query, String[] params) throws SQLException {
        try (Connection con = ConnectionUtil.getConnection()) {
            return executeQuery(con, query, params);
        }
    }

    /** Runs an update with its ? parameters on the connection. */
    public static int executeQuery(Connection con, String query, String... params) throws SQLException {
        try (PreparedStatement ps = prepare(con, query, params)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection con, String query, String... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        for (int i = 0; i < params.length; i++) {
            ps.setString(i + 1, params[i]);
        }
        return ps;
    }

    public static int executeQuery(Connection con, String query) throws SQLException {
        try (Statement st = con.createStatement()) {
            return st.executeUpdate(query);
        }
    }

    /** Runs each update of the list on the connection, as one batch. */
    public static int[] executeQuery(Connection con, List<String> queries) throws SQLException {
        try (Statement st = con.createStatement()) {
            for (String query : queries) {
                st.addBatch(query);
            }
            return st.executeBatch();
        }
    }

    public static int executeUpdate(Connection con, String query) throws SQLException {
        return executeQuery(con, query);
    }

    /** Runs an insert and answers the key it generated (0 when none). */
    public static int executeQueryAuto(Connection con, String query) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.executeUpdate(query, Statement.RETURN_GENERATED_KEYS);
            try (ResultSet keys = st.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : 0;
            }
        }
    }

    /** A statement inside a transaction: the caller commits or rolls back the connection. */
    public static PreparedStatement getTransactionPreparedStatement(Connection con, String query) throws SQLException {
        con.setAutoCommit(false);
        return con.prepareStatement(query);
    }

    /** The value of a row of project_properties, or null when there is none. */
    public static String getProjectProperty(String propName) throws SQLException {
        return getString("select PROP_VALUE from PROJECT_PROPERTIES where PROP_NAME = '"
                + ConnectionUtil.getEscapeString(propName) + "'");
    }

    public static void closeConnection(Connection con) {
        close(con, "connection");
    }

    public static void closeResultSet(ResultSet rs) {
        close(rs, "result set");
    }

    /** Closes the result set and the statement it came from. */
    public static void closeStatement(ResultSet rs) {
        try {
            Statement st = rs == null ? null : rs.getStatement();
            close(rs, "result set");
            close(st, "statement");
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Cannot close statement", e);
        }
    }

    private static void close(AutoCloseable resource, String what) {
        try {
            if (resource != null) {
                resource.close();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot close " + what, e);
        }
    }
}
