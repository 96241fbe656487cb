/*
 * Passes the caller's connection straight to CatalogDao to fetch unsynced mappings and leaves it
 * open for the write step.
 */
package com.rennero.catalogmapping.service;

import com.rennero.catalogmapping.dao.CatalogDao;
import com.rennero.catalogmapping.model.MappedItem;

import java.sql.Connection;
import java.util.List;

public class CatalogService {

    public static CatalogService INSTANCE = new CatalogService();

    public List<MappedItem> getMappedItems(Connection connection) throws Exception {
        return CatalogDao.INSTANCE.getMappedItems(connection);
    }
}
