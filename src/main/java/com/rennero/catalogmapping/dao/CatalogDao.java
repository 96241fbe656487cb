/*
 * Reads catalog mappings not yet pushed to the local master, joining each mapping to its catalog
 * item to get the HSN code and GST rate.
 */
package com.rennero.catalogmapping.dao;

import com.rennero.catalogmapping.model.MappedItem;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CatalogDao {

    public static CatalogDao INSTANCE = new CatalogDao();

    public List<MappedItem> getMappedItems(Connection connection) throws Exception {
        // Only rows with SYNCED_WITH_LOCAL = 0 are returned; LocalMasterDao sets the flag to 1
        // after writing each item, so a repeat call skips items already processed.
        String query = "select c.LOCAL_ITEM_CODE as LOCAL_ITEM_CODE, m.CIM_HSN_CODE as CIM_HSN_CODE, m.CIM_GST_TAX_RATE as CIM_GST_TAX_RATE from catalog_local_item_map c " +
                "inner join catalog_item_mast m on m.CIM_ITEM_CODE = c.CAT_ITEM_CODE where c.SYNCED_WITH_LOCAL = 0";

        ResultSet resultSet = DatabaseUtil.getResultSet(connection, query);

        List<MappedItem> mappedItems = new ArrayList<>();

        // A null result set yields an empty list, which the update step treats as nothing to do.
        if (resultSet == null) return mappedItems;

        while (resultSet.next()) {
            MappedItem mappedItem = new MappedItem();
            mappedItem.setItemCode(resultSet.getString("LOCAL_ITEM_CODE"));
            mappedItem.setHsnCode(resultSet.getString("CIM_HSN_CODE"));
            // getDouble returns 0 for a SQL NULL rate, so the boxed field is never null here.
            mappedItem.setGstTaxRate(resultSet.getDouble("CIM_GST_TAX_RATE"));

            mappedItems.add(mappedItem);
        }

        return mappedItems;
    }
}
