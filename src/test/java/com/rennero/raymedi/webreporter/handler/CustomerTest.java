/*
 * Integration test of the customer endpoints on the default base product: three customers are
 * seeded before the app starts. One test pages through the sorted list and the other reads single
 * customers by code. The list test checks paging both in the Content-Range header and in the
 * summary object, alongside the computed fields of a row.
 */
package com.rennero.raymedi.webreporter.handler;

import static com.rennero.testsupport.TestApp.http;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.testsupport.TestApp;

/** Customers read through the Smart API host (base product RPOS7). */
public class CustomerTest {

    @BeforeClass
    public static void startApp() throws Exception {
        TestApp.configure();
        // Alpha is the only row with nonzero credit days and age, so it alone can show the
        // credit-days figure: the 20 asserted below equals its 30 credit days less its age 10.
        TestApp.sql("INSERT INTO CUSTOMERLIST (CUST_CODE, CUST_NAME, CUST_CRDAYS, CUST_AGE) VALUES "
                + "('C1', 'Alpha', 30, 10), ('C2', 'Beta', 0, 0), ('C3', 'Gamma', 0, 0)");
        TestApp.start();
    }

    @AfterClass
    public static void stopApp() throws Exception {
        TestApp.stop();
    }

    @Test
    public void listsCustomersPageByPageWithSummaryAndBalance() throws Exception {
        // Sorted by name descending, the rows are Gamma, Beta, Alpha; with two per page, page 2
        // holds Alpha alone, hence range 3-3 of 3, count 1 and ceil(3/2) = 2 pages.
        TestApp.Response r = http("GET", "/customers?limit=2&page=2&orderBy=-name", null);
        assertEquals(r.toString(), 200, r.status);
        assertEquals("3-3/3", r.header("Content-Range"));
        JSONObject body = new JSONObject(r.body);
        JSONArray customers = body.getJSONArray("customers");
        assertEquals(1, customers.length());
        assertEquals("Alpha", customers.getJSONObject(0).getString("name"));
        assertEquals(20, customers.getJSONObject(0).getInt("creditDaysLeft"));
        assertEquals(0, customers.getJSONObject(0).getJSONArray("details").getJSONObject(0).getInt("creditBalance"));
        JSONObject summary = body.getJSONObject("summary");
        assertEquals("1 3 2 2", summary.getInt("count") + " " + summary.getInt("total") + " " + summary.getInt("page") + " "
                + summary.getInt("totalPages"));
    }

    @Test
    public void readsOneByIdOrAnswersNoRecords() throws Exception {
        TestApp.Response r = http("GET", "/customers/C2", null);
        assertEquals(r.toString(), 200, r.status);
        assertEquals("Beta", new JSONObject(r.body).getJSONObject("customer").getString("name"));
        // A single read carries no Content-Range header.
        assertEquals(null, r.header("Content-Range"));
        // An unknown code still answers 200, with the NO_RECORDS error text as the whole body.
        r = http("GET", "/customers/C9", null);
        assertEquals(200, r.status);
        assertEquals(com.rennero.smart.api.util.APIErrorCodes.Errors.NO_RECORDS.toString(), r.body);
    }
}
