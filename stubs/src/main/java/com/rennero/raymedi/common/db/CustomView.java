/* STAND-IN: for the report engine's result view (com.rennero.raymedi.common.db):
 * the rows of a list query (each a column-name -> value map, in column order) and
 * their total, for the list screens. */
package com.rennero.raymedi.common.db;

import java.util.List;
import java.util.Map;

public class CustomView {

    private final List<Map<String, Object>> rows;

    CustomView(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public int getTotalRecords() {
        return rows.size();
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
