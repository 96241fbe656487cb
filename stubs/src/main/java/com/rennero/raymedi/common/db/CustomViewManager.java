/* STAND-IN: for the report engine's view manager (com.rennero.raymedi.common.db).
 * getCustomView runs the list query on the session's data source (the default
 * connection when none is named) and answers its rows and total as a CustomView. */
package com.rennero.raymedi.common.db;

import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads every row into memory as a column-label map, so the total is just the row count; the
 * connection and statement are closed even when the query fails.
 */
public class CustomViewManager {

    public static CustomView getCustomView(String dsname, HttpServletRequest request, String query) throws Exception {
        Connection con = dsname == null || dsname.trim().isEmpty()
                ? ConnectionUtil.getConnection() : ConnectionUtil.getConnection(dsname);
        try {
            Statement st = con.createStatement();
            try {
                ResultSet rs = st.executeQuery(query);
                ResultSetMetaData md = rs.getMetaData();
                List<String> columns = new ArrayList<String>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columns.add(md.getColumnLabel(i));
                }
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int i = 1; i <= columns.size(); i++) {
                        row.put(columns.get(i - 1), rs.getObject(i));
                    }
                    rows.add(row);
                }
                rs.close();
                return new CustomView(rows);
            } finally {
                st.close();
            }
        } finally {
            con.close();
        }
    }
}
