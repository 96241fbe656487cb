package com.rennero.raymedi.common.util;

/**
 * Marks the product's plug-in of the report engine that gives product specific
 * report filters (filter HTML, search conditions, exported parameters).
 */
public interface FilterCodeInterface {
}
