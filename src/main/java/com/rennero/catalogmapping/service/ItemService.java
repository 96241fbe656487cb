/*
 * Runs one mapping sync on a single connection: it reads pending mappings, writes them to the
 * local master, and returns how many were found.
 */
package com.rennero.catalogmapping.service;

import com.rennero.catalogmapping.dao.LocalMasterDao;
import com.rennero.catalogmapping.dto.PostReq;
import com.rennero.catalogmapping.model.MappedItem;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ItemService {

    private static Logger logger = Logger.getLogger(ItemService.class.getName());

    public static ItemService INSTANCE = new ItemService();

    private ItemService() {

    }

    public int updateItems(Connection connection, PostReq postReq) throws Exception {
        try {
            // The read must come first because LocalMasterDao closes the shared connection when it
            // finishes.
            List<MappedItem> mappedItems = CatalogService.INSTANCE.getMappedItems(connection);

            logger.log(Level.INFO, "Mapped Items Found : " + mappedItems.size());

            LocalMasterDao.INSTANCE.updateItems(connection, mappedItems,postReq);
            return mappedItems.size();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Catalog Service Failed : " + e);
            // The error is logged and rethrown, and the controller turns it into an error status.
            throw e;
        }
    }
}
