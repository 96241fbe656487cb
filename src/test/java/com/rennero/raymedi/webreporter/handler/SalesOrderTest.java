/*
 * Integration test of POST /salesorders on the default base product: without an add-on licence the
 * post is refused with 403. Once licence 805 is put in through PostUserTest.addOn, the order is
 * saved and read back from SB_ORDER_HDR and SB_ORDER_DTL. A second order with a fractional price
 * must also be accepted and keep its own login name.
 */
package com.rennero.raymedi.webreporter.handler;

import static com.rennero.testsupport.TestApp.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.testsupport.TestApp;

/** A sales order of the app saved for RPOS7 through the procedure Sb_Order_Save. */
public class SalesOrderTest {

    /**
     * Shared with DeBaseProductTest. Two lines: product 101, 2 at 100 = 200, and product 102, 1 at
     * 50 = 50 with 1 free, so orderValue 250 is the sum of the goodsValue fields.
     */
    static final String ORDER = "{\"PoNum\":\"PO-1\",\"customerCode\":\"C1\",\"customerName\":\"Alpha\",\"area\":\"North\","
            + "\"orderValue\":250,\"loginName\":\"rep1\",\"products\":[{\"sno\":1,\"productCode\":\"101\",\"pack\":\"10s\","
            + "\"qty\":2,\"sellingPrice\":100,\"goodsValue\":200,\"freeQty\":0},{\"sno\":2,\"productCode\":\"102\","
            + "\"qty\":1,\"sellingPrice\":50,\"goodsValue\":50,\"freeQty\":1}]}";

    @BeforeClass
    public static void startApp() throws Exception {
        TestApp.configure();
        TestApp.start();
    }

    @AfterClass
    public static void stopApp() throws Exception {
        TestApp.stop();
    }

    @Test
    public void savesTheOrderThroughSbOrderSaveBehindTheAddOnLicence() throws Exception {
        // Licence 805 is not yet in the map here, so this assertion depends on running before the
        // addOn call below.
        assertEquals(403, http("POST", "/salesorders", ORDER).status);

        PostUserTest.addOn("805", "ORD-805", true);
        TestApp.Response r = http("POST", "/salesorders", ORDER);
        assertEquals(r.toString(), 201, r.status);
        assertEquals("{\"id\":\"1\"}", r.body);
        try (Connection c = ConnectionUtil.getConnection()) {
            ResultSet rs = c.createStatement().executeQuery("SELECT customerId, onlineReferenceNo, totalAmount, LOGIN_NAME, "
                    + "orderType FROM SB_ORDER_HDR");
            assertTrue(rs.next());
            assertEquals("C1 PO-1 250.00 rep1 WEB_SO", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " "
                    + rs.getString(4) + " " + rs.getString(5));
            // Rows are sorted by rowNo and then freeQty, and written below as item:quantity:free.
            rs = c.createStatement().executeQuery("SELECT itemId, quantity, freeQty FROM SB_ORDER_DTL ORDER BY rowNo, freeQty");
            StringBuilder items = new StringBuilder();
            while (rs.next()) {
                items.append(rs.getString(1)).append(':').append(rs.getInt(2)).append(':').append(rs.getInt(3)).append(' ');
            }
            // the free quantity of 102 is a row of its own, flagged free
            assertEquals("101:2:0 102:1:1 102:1:1 ", items.toString());
            rs = c.createStatement().executeQuery("SELECT rowNo FROM SB_ORDER_DTL WHERE itemId = 102 ORDER BY rowNo");
            assertTrue(rs.next() && rs.getInt(1) == 2 && rs.next() && rs.getInt(1) == 3); // the free row follows its line
        }
        // a price with paise
        r = http("POST", "/salesorders", ORDER.replace("PO-1", "PO-2").replace("rep1", "rep2").replace("\"sellingPrice\":50", "\"sellingPrice\":50.5"));
        assertEquals(r.toString(), 201, r.status);
        try (Connection c = ConnectionUtil.getConnection()) {
            ResultSet rs = c.createStatement().executeQuery("SELECT LOGIN_NAME FROM SB_ORDER_HDR WHERE onlineReferenceNo = 'PO-2'");
            assertTrue(rs.next());
            assertEquals("rep2", rs.getString(1));
        }
    }
}
