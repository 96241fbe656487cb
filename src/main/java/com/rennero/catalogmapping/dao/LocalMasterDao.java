/*
 * Pushes mapped catalog values into local items. For each mapped item it calls the stored
 * procedure mapping_update_item with the item code, an optional HSN code and an optional GST rate,
 * then flags that item's row in catalog_local_item_map as synced. One callable statement is
 * prepared lazily and reused for every item, while the flag update is prepared per item. The
 * method takes ownership of the connection and closes it in its finally block on both success and
 * failure.
 */
package com.rennero.catalogmapping.dao;

import com.rennero.catalogmapping.dto.PostReq;
import com.rennero.catalogmapping.model.MappedItem;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalMasterDao {

    private static Logger logger = Logger.getLogger(LocalMasterDao.class.getName());

    /**
     * Shared instance; the class keeps no per-call state, so one instance serves all callers.
     */
    public static LocalMasterDao INSTANCE = new LocalMasterDao();

    public void updateItems(Connection connection, List<MappedItem> mappedItems, PostReq postReq) throws Exception {
        CallableStatement callableStatement = null;

        try {
            for (MappedItem mappedItem : mappedItems) {
                logger.log(Level.INFO, "Updating Item for GST : " + mappedItem.getItemCode());

                // Preparing inside the loop on first use means an empty list never prepares the
                // call; later items reuse the same statement with new parameters.
                if (callableStatement == null) {
                    callableStatement = connection.prepareCall("call mapping_update_item(?,?,?)");
                }
                // The item code is sent as text, and the same text keys the synced flag update
                // below.
                callableStatement.setString(1, String.valueOf(mappedItem.getItemCode()));
                // HSN code is passed only when requested, otherwise null leaves it as it is
                callableStatement.setString(2, postReq.getUpdateHsn() != null && postReq.getUpdateHsn().equals("1") ? mappedItem.getHsnCode() : null);
                // GST rate is passed only when requested, otherwise 999 is sent
                callableStatement.setDouble(3, postReq.getUpdateGst() != null && postReq.getUpdateGst().equals("1") ? mappedItem.getGstTaxRate() : 999);

                // The procedure runs before the synced flag is set, so if it throws, the loop
                // stops, this item stays unsynced, and items already processed keep their flag.
                callableStatement.execute();

                try (PreparedStatement updateLocal = connection.prepareStatement(
                        "update catalog_local_item_map set SYNCED_WITH_LOCAL = 1 where LOCAL_ITEM_CODE = ?")) {
                    updateLocal.setString(1, String.valueOf(mappedItem.getItemCode()));
                    updateLocal.executeUpdate();
                }
                logger.log(Level.INFO, "Updated items : " + mappedItems.size());
            }
        } finally {
            if (callableStatement != null) {
                try {
                    callableStatement.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Cannot close sp statement : " + e);
                }
            }
            // The connection is closed even after success, so the caller must not use it once this
            // method returns.
            DatabaseUtil.closeConnection(connection);
        }
    }
}
