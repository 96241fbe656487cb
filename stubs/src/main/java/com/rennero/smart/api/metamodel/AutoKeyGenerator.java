/* STAND-IN: for the vendor Smart API framework's AutoKeyGenerator (how a key attribute gets its
 * value when the request has none: the KeyGenerator class, the table and key field it reads, and
 * the conditions it applies). Read from smartapi-resources.json; used by EmpKeyGenerator. */
package com.rennero.smart.api.metamodel;

import java.util.LinkedHashMap;
import java.util.Map;

import com.rennero.smart.api.db.KeyGenerator;

public class AutoKeyGenerator {

    private final KeyGenerator keyGenerator;
    private final String table;
    private final String keyField;
    private final Map<String, Object> conditions;

    public AutoKeyGenerator(KeyGenerator keyGenerator, String table, String keyField, Map<String, Object> conditions) {
        this.keyGenerator = keyGenerator;
        this.table = table;
        this.keyField = keyField;
        this.conditions = conditions;
    }

    public KeyGenerator getKeyGenerator() {
        return keyGenerator;
    }

    public String getTable() {
        return table;
    }

    public String getKeyField() {
        return keyField;
    }

    /**
     * The conditions column -> value. A value written ":COLUMN" is taken from the row being saved,
     * any other value is used as it stands.
     */
    public Map<String, Object> getConditions(Map<String, Object> columnAndValueMap) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            Object value = condition.getValue();
            if (value instanceof String && ((String) value).startsWith(":")) {
                value = columnAndValueMap.get(((String) value).substring(1));
            }
            result.put(condition.getKey(), value);
        }
        return result;
    }
}
