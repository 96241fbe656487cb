/* STAND-IN: for the vendor Smart API framework's ResourceDataAccessor: inserts or updates one
 * record of request data into the tables of the resource's segments (the root segment's table and
 * those of its child segments), making missing keys with the attributes' key generators.
 * Written from its callers: PostUser, SalesOrder, DefaultAPISave. */
package com.rennero.smart.api.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Segment;

public class ResourceDataAccessor {

    private final Resource resource;
    private final Connection connection;
    private final Map<Attribute, KeyGenerator> keyGenerators = new HashMap<Attribute, KeyGenerator>();

    public ResourceDataAccessor(Resource resource, Connection connection) {
        this.resource = resource;
        this.connection = connection;
    }

    /** Inserts the record and its child records; returns the key of the root record. */
    public String insert(RequestData data) throws DataAccessException {
        try {
            Object id = insertRecord(resource.getRootSegment(), data.getData(), null);
            return id == null ? null : id.toString();
        } catch (SQLException e) {
            throw new DataAccessException("Error occurred while trying to insert data", e);
        }
    }

    /** Updates the record whose key the data holds, and its child records (a child without key is inserted). */
    public String update(RequestData data) throws DataAccessException {
        try {
            Object id = updateRecord(resource.getRootSegment(), data.getData(), null);
            return id == null ? null : id.toString();
        } catch (SQLException e) {
            throw new DataAccessException("Error occurred while trying to update data", e);
        }
    }

    public void close() {
        for (KeyGenerator keyGenerator : keyGenerators.values()) {
            keyGenerator.close();
        }
        keyGenerators.clear();
    }

    private Object insertRecord(Segment segment, Map<String, Object> record, Object parentKey) throws SQLException {
        if (segment.getParentKeyAttributeName() != null) {
            record.put(segment.getParentKeyAttributeName(), parentKey);
        }
        Map<String, Object> columnValues = new LinkedHashMap<String, Object>();
        List<Attribute> missingKeys = new ArrayList<Attribute>();
        for (Attribute attribute : segment.getAttributes()) {
            Object value = record.get(attribute.getName());
            if (value == null) {
                value = attribute.getDefaultValue();
            }
            if (value == null && attribute.getAutoKeyGenerator() != null) {
                missingKeys.add(attribute);
            } else if (value != null && !(value instanceof Map) && !(value instanceof List)) {
                columnValues.put(attribute.getColumn(), value);
            }
        }
        for (Attribute attribute : missingKeys) {
            long key = keyGeneratorOf(attribute).generateKey(connection, attribute, columnValues, 1);
            columnValues.put(attribute.getColumn(), key);
            record.put(attribute.getName(), key);
        }
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : columnValues.keySet()) {
            columns.append(columns.length() == 0 ? "" : ", ").append(column);
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        execute("INSERT INTO " + segment.getTable() + " (" + columns + ") VALUES (" + marks + ")",
                new ArrayList<Object>(columnValues.values()));
        Object id = segment.getIdAttributeName() == null ? null : record.get(segment.getIdAttributeName());
        for (Segment child : segment.getSegments()) {
            for (Map<String, Object> childRecord : childRecords(record.get(child.getName()))) {
                insertRecord(child, childRecord, id);
            }
        }
        return id;
    }

    private Object updateRecord(Segment segment, Map<String, Object> record, Object parentKey) throws SQLException {
        Object id = segment.getIdAttributeName() == null ? null : record.get(segment.getIdAttributeName());
        if (id == null) {
            return insertRecord(segment, record, parentKey);
        }
        if (segment.getParentKeyAttributeName() != null && parentKey != null) {
            record.put(segment.getParentKeyAttributeName(), parentKey);
        }
        StringBuilder sets = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (Attribute attribute : segment.getAttributes()) {
            Object value = record.get(attribute.getName());
            if (!attribute.getName().equals(segment.getIdAttributeName()) && record.containsKey(attribute.getName())
                    && !(value instanceof Map) && !(value instanceof List)) {
                sets.append(sets.length() == 0 ? "" : ", ").append(attribute.getColumn()).append(" = ?");
                values.add(value);
            }
        }
        if (values.size() > 0) {
            values.add(id);
            execute("UPDATE " + segment.getTable() + " SET " + sets + " WHERE "
                    + segment.getAttribute(segment.getIdAttributeName()).getColumn() + " = ?", values);
        }
        for (Segment child : segment.getSegments()) {
            for (Map<String, Object> childRecord : childRecords(record.get(child.getName()))) {
                updateRecord(child, childRecord, id);
            }
        }
        return id;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> childRecords(Object childData) {
        List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
        if (childData instanceof Map) {
            records.add((Map<String, Object>) childData);
        } else if (childData instanceof List) {
            for (Object item : (List<Object>) childData) {
                if (item instanceof Map) {
                    records.add((Map<String, Object>) item);
                }
            }
        }
        return records;
    }

    private KeyGenerator keyGeneratorOf(Attribute attribute) {
        KeyGenerator keyGenerator = keyGenerators.get(attribute);
        if (keyGenerator == null) {
            keyGenerator = attribute.getAutoKeyGenerator().getKeyGenerator().getNewInstance();
            keyGenerators.put(attribute, keyGenerator);
        }
        return keyGenerator;
    }

    private void execute(String sql, List<Object> values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            statement.executeUpdate();
        } finally {
            statement.close();
        }
    }
}
