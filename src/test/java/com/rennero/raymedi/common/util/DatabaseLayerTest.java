/*
 * Checks helpers of the shared database layer against a test database configured with only
 * PortNo=1433. They cover the gateway flag read from med_seq_mast, null answers for a missing
 * project property or ini key, a result set fetched without a caller's connection, and how
 * SearchAction wraps a base query with its own ORDER BY.
 */
package com.rennero.raymedi.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.webreporter.util.postReqCheck.GatewayEnableCheck;
import com.rennero.testsupport.TestApp;

public class DatabaseLayerTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Only PortNo is configured, so Database_Name has no value and ConnectionUtil answers null
        // for it below.
        TestApp.configure("PortNo=1433");
    }

    @Test
    public void gatewayEnabledFollowsTheSequenceRow() throws Exception {
        // Deleting first leaves exactly one POS_SERVE row, whatever earlier runs left.
        TestApp.sql("delete from med_seq_mast where msqm_tran_type = 'POS_SERVE'",
                "insert into med_seq_mast (msqm_tran_type, msqm_tran_slno) values ('POS_SERVE', 1)");
        assertTrue(GatewayEnableCheck.checkisGatewayEnabled());
        TestApp.sql("update med_seq_mast set msqm_tran_slno = 0 where msqm_tran_type = 'POS_SERVE'");
        // A sequence number of 1 reads as enabled and 0 as disabled.
        assertFalse(GatewayEnableCheck.checkisGatewayEnabled());
    }

    @Test
    public void missingRowAndMissingIniKeyAnswerNull() throws Exception {
        TestApp.sql("update project_properties set prop_value = '8482' where prop_name = 'WR_PEER_GROUP_PORT'");
        assertEquals("8482", GatewayEnableCheck.getPortValue());
        TestApp.sql("delete from project_properties where prop_name = 'WR_PEER_GROUP_PORT'");
        // With the row gone, both readers give null, not an empty string.
        assertNull(GatewayEnableCheck.getPortValue());
        assertNull(DatabaseUtil.getProjectProperty("WR_PEER_GROUP_PORT"));
        assertNull(ConnectionUtil.getDBConfigProperty("Database_Name"));
        assertEquals("1433", ConnectionUtil.db_portNo);
    }

    @Test
    public void resultSetWithoutConnectionLeavesNoSessionOpen() throws Exception {
        // The probe connection stays open for the whole test, so it counts itself equally before
        // and after.
        try (Connection probe = ConnectionUtil.getConnection()) {
            int before = count(probe);
            ResultSet rs = DatabaseUtil.getResultSet("select prop_name from project_properties");
            assertTrue(rs.next());
            // Moving back before the first row and reading again shows the result set is
            // scrollable and still usable.
            rs.beforeFirst();
            assertTrue(rs.next());
            // An equal session count shows getResultSet left no extra session open once the rows
            // were read.
            assertEquals(before, count(probe));
        }
    }

    @Test
    public void searchListDropsTheBaseQuerysOwnOrderAlsoOnAnExpression() throws Exception {
        // The base query's own ORDER BY on an expression must be dropped; the base is wrapped as
        // search_rows and ordered by the sort passed in.
        String base = "select WO_ID from weborder_file_import where WO_ID in (select max(WO_ID) from weborder_file_import)";
        assertEquals("select * from (" + base + ") search_rows order by WO_ID DESC",
                SearchAction.searchAction(base + " order by isnull(WO_ID, 0)", null, mock(HttpServletRequest.class), "WO_ID DESC"));
    }

    private static int count(Connection con) throws Exception {
        // Counts the sessions open in the database at the moment of the call.
        try (ResultSet rs = con.createStatement().executeQuery("select count(*) from INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
