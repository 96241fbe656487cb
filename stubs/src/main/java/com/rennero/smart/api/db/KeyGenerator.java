/* STAND-IN: for the vendor Smart API framework's KeyGenerator (makes the key of a new record;
 * EmpKeyGenerator implements it). The members are those ResourceDataAccessor calls. */
package com.rennero.smart.api.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import com.rennero.smart.api.metamodel.Attribute;

public interface KeyGenerator {

    /** a fresh generator for one data accessor */
    KeyGenerator getNewInstance();

    /** the key for the attribute of the record whose columns and values are given */
    long generateKey(Connection connection, Attribute attribute, Map<String, Object> columnAndValueMap, int autoIncrement)
            throws SQLException;

    void close();
}
