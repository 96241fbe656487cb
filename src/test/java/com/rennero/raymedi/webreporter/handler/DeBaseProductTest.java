/*
 * Integration test of the DE base product: orders posted to /salesorders land in the proforma
 * header, proforma line and pending-order tables. A customer's balance and bill count come from
 * columns of its own customer row. The seeded row holds the salesman, outstanding amount and bill
 * count that the read test expects back.
 */
package com.rennero.raymedi.webreporter.handler;

import static com.rennero.testsupport.TestApp.http;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.TestApp;

/** Customers and orders on the base product DE: orders into the proforma tables, balances from the customer row. */
public class DeBaseProductTest {

    @BeforeClass
    public static void startApp() throws Exception {
        TestApp.configure("BaseProduct=DE");
        TestApp.sql("INSERT INTO CUSTOMERLIST (CUST_CODE, CUST_NAME, REPNAME, OUTSTANDING, no_of_sales_purc_bills) "
                + "VALUES ('C1', 'Alpha', 'Ravi', 1200.50, 4)");
        TestApp.start();
    }

    @AfterClass
    public static void stopApp() throws Exception {
        TestApp.stop();
    }

    @Test
    public void savesOrdersWithSequenceNumbersAndPendingRows() throws Exception {
        // DE orders come from its own integration: no add-on licence is asked
        assertEquals(201, http("POST", "/salesorders", SalesOrderTest.ORDER).status);
        // The second post of the same order gets id 2, and that number is both sequence numbers of
        // its header row; the two products of the order give two proforma rows and two pending
        // rows.
        TestApp.Response r = http("POST", "/salesorders", SalesOrderTest.ORDER);
        assertEquals(r.toString(), "{\"id\":\"2\"}", r.body);
        assertEquals("2/2/PO-1/C1/250.00", DatabaseUtil.getString("SELECT CONCAT(SEQ_NO, '/', SQ_NO, '/', PO_NUM, '/', "
                + "CUSTOMER_CODE, '/', ORDER_VALUE) FROM PROFOMAHEADER WHERE SEQ_NO = 2"));
        assertEquals("2", DatabaseUtil.getString("SELECT COUNT(*) FROM PROFOMA WHERE SEQ_NO = 2 AND SQ_NO = 2 AND CUSTOMER_CODE = 'C1'"));
        assertEquals("2", DatabaseUtil.getString("SELECT COUNT(*) FROM MOB_PENDING_ORDER WHERE SEQ_NO = 2 AND CUSTOMER_CODE = 'C1'"));
    }

    @Test
    public void readsTheBalanceFromTheCustomerRow() throws Exception {
        JSONObject customer = new JSONObject(http("GET", "/customers/C1", null).body).getJSONObject("customer");
        assertEquals("Ravi", customer.getString("salesMan"));
        JSONObject details = customer.getJSONArray("details").getJSONObject(0);
        // OUTSTANDING 1200.50 comes back as the double 1200.5, and no_of_sales_purc_bills 4 comes
        // back as noOfBills.
        assertEquals("4 1200.5", details.getInt("noOfBills") + " " + details.getDouble("creditBalance"));
    }
}
