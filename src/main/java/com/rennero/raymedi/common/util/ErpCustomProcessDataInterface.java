package com.rennero.raymedi.common.util;

/**
 * Marks a class whose public methods the inbound data framework calls by name to
 * process a received row. Before the call the framework fills the public fields of
 * the implementation (con, rowData, metaData).
 */
public interface ErpCustomProcessDataInterface {
}
