package com.rennero.raymedi.common.util;

/**
 * Marks a class whose public no-argument methods the framework calls by name, after
 * filling its public connection field (con).
 */
public interface ErpDynamicMethodInterface {
}
