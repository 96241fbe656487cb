/* STAND-IN: for the vendor Smart API framework's NamedPreparedStatement: a PreparedStatement whose
 * SQL names its parameters ":name". Written from its callers: EmpKeyGenerator, SalesOrder,
 * WRCommonUtil. */
package com.rennero.smart.api.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NamedPreparedStatement {

    private final Connection connection;
    private final String parsedQuery;
    private final Map<String, List<Integer>> indexes = new LinkedHashMap<String, List<Integer>>();
    private PreparedStatement statement;

    public NamedPreparedStatement(Connection connection, String query) {
        this.connection = connection;
        this.parsedQuery = parse(query);
    }

    /** Replaces each :name outside quotes by ? and remembers the positions of each name. */
    private String parse(String query) {
        StringBuilder parsed = new StringBuilder(query.length());
        char quote = 0;
        int index = 1;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ':' && i + 1 < query.length() && Character.isJavaIdentifierStart(query.charAt(i + 1))) {
                int j = i + 2;
                while (j < query.length() && Character.isJavaIdentifierPart(query.charAt(j))) {
                    j++;
                }
                String name = query.substring(i + 1, j);
                List<Integer> positions = indexes.get(name);
                if (positions == null) {
                    positions = new ArrayList<Integer>();
                    indexes.put(name, positions);
                }
                positions.add(index++);
                parsed.append('?');
                i = j - 1;
                continue;
            }
            parsed.append(c);
        }
        return parsed.toString();
    }

    public String getParsedQuery() {
        return parsedQuery;
    }

    /** Prepares the statement on the connection (again, if it was prepared before). */
    public void prepare() throws SQLException {
        close();
        statement = connection.prepareStatement(parsedQuery);
    }

    private List<Integer> positionsOf(String name) throws SQLException {
        List<Integer> positions = indexes.get(name);
        if (positions == null) {
            throw new SQLException("Parameter not found: " + name + " in " + parsedQuery);
        }
        return positions;
    }

    public void setObject(String name, Object value) throws SQLException {
        for (int position : positionsOf(name)) {
            statement.setObject(position, value);
        }
    }

    public void setString(String name, String value) throws SQLException {
        for (int position : positionsOf(name)) {
            statement.setString(position, value);
        }
    }

    public void setObjects(Map<String, Object> values) throws SQLException {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            setObject(entry.getKey(), entry.getValue());
        }
    }

    public ResultSet executeQuery() throws SQLException {
        return statement.executeQuery();
    }

    public int executeUpdate() throws SQLException {
        return statement.executeUpdate();
    }

    public void addBatch() throws SQLException {
        statement.addBatch();
    }

    public int[] executeBatch() throws SQLException {
        return statement.executeBatch();
    }

    public void close() throws SQLException {
        if (statement != null) {
            statement.close();
            statement = null;
        }
    }
}
