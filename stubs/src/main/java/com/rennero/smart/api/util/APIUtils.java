/* STAND-IN: for the vendor Smart API framework's APIUtils. Written from its callers: Customer
 * (paging position), InitWebReporterServlet (first row of a result set as a map). */
package com.rennero.smart.api.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

public class APIUtils {

    private APIUtils() {
    }

    /** zero-based position of the first record of a page (pages count from 1) */
    public static int getStartPosition(int page, int numberOfRecordsPerPage) {
        return page > 1 ? (page - 1) * numberOfRecordsPerPage : 0;
    }

    /** The next row of the result set as column label -> value (labels match in any case); empty when there is none. */
    public static Map<String, Object> getResultSetDataMap(ResultSet rs) throws SQLException {
        Map<String, Object> dataMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        if (rs.next()) {
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                dataMap.put(metaData.getColumnLabel(i), rs.getObject(i));
            }
        }
        return dataMap;
    }
}
