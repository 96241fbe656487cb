/*
 * Checks two scheduled HQ jobs against a NetTrade instance started with a stub HQ server: the
 * backup generator and the item stock sync. The backup generator refuses to run while an earlier
 * outbound transaction is not yet marked 'C', then produces a complete backup, then period backups
 * on HTTP request. The stock sync posts rows of VIEW_ITEM_STOCK_SYNC and records the newest TS it
 * sent in the ITEM_STK_LAST_SYNC_TS project property. Both tests share one database for the class,
 * so rows one inserts are still there for the other.
 */
package com.rennero.nettrade.util;

import static com.rennero.testsupport.TestApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.nettrade.servlet.NetTradeConfigurationTest;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.stubs.server.OutsideServer;
import com.rennero.testsupport.TestApp;

/** The HQ backup and the stock sync to HQ. */
public class HQSyncJobsTest {

    /**
     * Stub HQ returned by startNetTrade; stopApp stops it after the application.
     */
    static OutsideServer hq;

    @BeforeClass
    public static void startApp() throws Exception {
        // The stock_arch row's SELECT_SQL is an UPDATE that adds one to n, so the tests count
        // archive passes by reading n. The sales query bounds TS by the $(DBFROMTS) and $(DBTOTS)
        // placeholders, so each backup only picks rows inside its own timestamp window.
        hq = NetTradeConfigurationTest.startNetTrade(
                "INSERT INTO HQ_ITEM_STOCK_SCHEDULE (SERVICE_TYPE, INTERVAL_TYPE_CODE, INTERVAL_VALUE) VALUES ('Item Stock Schedule','0','15')",
                "CREATE TABLE stock_arch (n INT)", "INSERT INTO stock_arch VALUES (0)",
                "INSERT INTO pos_table_hdr (TABLE_ID, TABLE_NAME, SCHEMA_NAME, SELECT_SQL, is_arch) VALUES (1,'stock_arch','RPOS7','UPDATE stock_arch SET n=n+1',2)",
                "CREATE TABLE sales (bill INT, TS BIGINT DEFAULT NEXT VALUE FOR dbo.rowversion_seq)", "INSERT INTO sales (bill) VALUES (1)",
                "INSERT INTO pos_table_hdr (TABLE_ID, TABLE_NAME, SCHEMA_NAME, SELECT_SQL, GEN_ORDER) VALUES "
                        + "(2,'sales','RPOS7','SELECT bill FROM sales WHERE TS > $(DBFROMTS) AND TS <= $(DBTOTS)',1), "
                        + "(3,'backup_info','nettrade','SELECT * FROM nettrade.dbo.backup_info',2)");
    }

    @AfterClass
    public static void stopApp() throws Exception {
        TestApp.stop();
        hq.stop();
    }

    @Test
    public void backupWaitsForThePreviousBackupToBeUploaded() throws Exception {
        // An outbound transaction with no status stands for a backup not yet uploaded, so the
        // generator must do nothing and n stays 0.
        sql("INSERT INTO comm_outbound_trans (cot_contact_id, cot_company_code, ctm_trans_id) VALUES ('HQ1','1',110001)");
        new BackUpGenerator().execute(null);
        assertEquals("0", DatabaseUtil.getString("SELECT n FROM stock_arch"));

        // Once that transaction is marked complete, the next run is no longer held back.
        sql("UPDATE comm_outbound_trans SET cot_status='C' WHERE ctm_trans_id=110001");
        new BackUpGenerator().execute(null); // archives the stock, then the complete backup, uploaded to the HQ
        assertEquals("1", DatabaseUtil.getString("SELECT n FROM stock_arch"));
        // Read as backup type, backup status and upload status, as lastBackup joins them.
        assertEquals("Complete|1|C", lastBackup());
        // This sale gets a TS above the complete backup's window, so the period backup has a new
        // row to pick up.
        sql("INSERT INTO sales (bill) VALUES (2)");
        TestApp.Response r = TestApp.http("GET", "/req/hqbackup/reg", null);
        assertTrue(r.body, r.body.startsWith("Processing HQ Backup request..."));
        assertEquals("2", DatabaseUtil.getString("SELECT n FROM stock_arch"));
        assertEquals("Period|1|C", lastBackup()); // from the complete backup's to-timestamp on
        // Only the /reg path starts a backup; the bare path answers with the refusal text.
        assertEquals("Invalid HQ Backup request...", TestApp.http("GET", "/req/hqbackup", null).body.trim());
    }

    /** The type and status of the newest backup, and the status of its upload. */
    private static String lastBackup() throws Exception {
        // Backup and upload rows match on SNO cast to text; ordering by SNO descending and taking
        // TOP 1 yields the newest backup.
        return DatabaseUtil.getString("SELECT TOP 1 b.BKP_TYPE + '|' + b.BKP_STATUS + '|' + t.cot_status FROM erp_ob_bkp_info b"
                + " JOIN comm_outbound_trans t ON t.cot_trans_ref_no = CAST(b.SNO AS VARCHAR) ORDER BY b.SNO DESC");
    }

    @Test
    public void stockSyncPostsTheChangedStockAndMovesTheTimestamp() throws Exception {
        // The trigger exists already at startup, built from the schedule row seeded in startApp.
        assertTrue(CommonSchedulerUtil.isTriggerExists("SCHEDULE_STOCK_SYNC", "TRG_SCHEDULE_STOCK_SYNC"));
        // SYSTEM_RANGE(1, 1001) gives 1001 rows, item codes I1 to I1001, each with a balance equal
        // to its number.
        sql("INSERT INTO VIEW_ITEM_STOCK_SYNC (COMPANY_ID, LOCATION_ID, DIVISION_ID, ITEM_CODE, BATCH_NO, BAL_STOCK, TRAN_YEAR)"
                + " SELECT 'C1', 'L1', 'D1', 'I' || X, 'B1', X, '2024' FROM SYSTEM_RANGE(1, 1001)"); // two batches
        new HQItemStockSync().execute(null);
        String maxTs = DatabaseUtil.getString("SELECT MAX(TS) FROM VIEW_ITEM_STOCK_SYNC");
        // After a run the HQ accepts in full, the property holds the highest TS of the view.
        assertEquals(maxTs, DatabaseUtil.getProjectProperty("ITEM_STK_LAST_SYNC_TS"));

        sql("INSERT INTO VIEW_ITEM_STOCK_SYNC (COMPANY_ID, LOCATION_ID, DIVISION_ID, ITEM_CODE) VALUES ('C1','L1','D1','')");
        new HQItemStockSync().execute(null); // the HQ refuses an item without code: the timestamp stays
        assertEquals(maxTs, DatabaseUtil.getProjectProperty("ITEM_STK_LAST_SYNC_TS"));
    }
}
