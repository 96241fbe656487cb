/*
 * Posts hand-built multipart forms to the web order upload action with BaseProduct=DE and
 * Is_weborder=1. A rep uploads a file; the action saves it under catalina.home, records it in
 * weborder_file_import and queues a row in nt_recv_trans. The superuser then lists it and
 * downloads it, and the download deletes the stored file. A rep in his own session cannot download
 * it, and the file then stays in place.
 */
package com.rennero.raymedi.webreporter.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.TestApp;

/** Web order upload on the DE base product, where the product itself leaves out the add-on licence check. */
public class WebOrderUploadActionTest {

    /**
     * Each part starts with "--" plus this value, and the body ends with the same string followed
     * by "--".
     */
    private static final String BOUNDARY = "----wo";

    @BeforeClass
    public static void up() throws Exception {
        TestApp.configure("BaseProduct=DE", "Is_weborder=1");
        new File(System.getProperty("catalina.home")).mkdirs(); // the uploads go to catalina.home/../WebReporter/Transactions
        // rep1 needs Web_Access 1 to use the screen; company 01 and customer CUST1 are what the
        // stored row must carry.
        TestApp.sql("insert into customerType (Rep_Code, Rep_JobTitle, Rep_Userid, Web_Access) values ('101', 'REP', 'rep1', 1)",
                "insert into companymast (CMPCODE, CNAME) values ('01', 'Shop')",
                "insert into acmas (code, NAME) values ('CUST1', 'Customer One')");
        TestApp.start();
    }

    @AfterClass
    public static void down() throws Exception {
        TestApp.stop();
    }

    /**
     * Sends the fields in a fixed order with the file last; an fType of 0 means no type chosen.
     */
    private static String upload(String fType, String fileName, String content) throws Exception {
        String body = part("submitButton", null, "Upload") + part("cusCode", null, "CUST1") + part("fType", null, fType)
                + part("theFile", fileName, content) + "--" + BOUNDARY + "--\r\n";
        return TestApp.http("POST", "/webOrderUpload.do", body, "Content-Type", "multipart/form-data; boundary=" + BOUNDARY).body;
    }

    /**
     * With no file name it is a plain field: part("fType", null, "1") gives "------wo", CRLF, the
     * Content-Disposition line for fType, a blank line, "1" and CRLF. A file name adds the
     * filename attribute and a text/plain Content-Type line.
     */
    private static String part(String name, String fileName, String value) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: text/plain") + "\r\n\r\n" + value + "\r\n";
    }

    @Test
    public void repUploadsAnOrderThatTheSuperuserListsAndDownloads() throws Exception {
        String page = TestApp.http("GET", "/webOrderUpload.do?submitButton=showUpload", null, TestApp.signIn("rep1")).body;
        // The rep is offered sales and purchase orders but not sales invoices.
        assertTrue(page.contains(">SALES ORDER<") && page.contains(">PURCHASE ORDER<"));
        assertFalse(page.contains("SALES INVOICE"));

        // An empty file name and type 0 produce both messages, and no row is stored.
        page = upload("0", "", "");
        assertTrue(page.contains("Please select file name !") && page.contains("Please select file Type !"));
        assertEquals("0", DatabaseUtil.getString("select count(*) from weborder_file_import"));

        // This form has no theFile part at all, so the upload fails without the success text.
        String noFile = TestApp.http("POST", "/webOrderUpload.do", part("submitButton", null, "Upload") + part("cusCode", null, "CUST1")
                + part("fType", null, "1") + "--" + BOUNDARY + "--\r\n", "Content-Type", "multipart/form-data; boundary=" + BOUNDARY).body;
        assertTrue(noFile.contains("The file could not be uploaded !") && !noFile.contains("The file is uploaded."));
        assertTrue(upload("1", "order.csv", "ITEM1,5").contains("The file is uploaded."));
        // The stored row ties the file to the customer, the rep, type 1 and company 01.
        String stored = DatabaseUtil.getString("select WO_FILE_PATH from weborder_file_import where WO_CUSTOMER_ID='CUST1'"
                + " and WO_REP_ID='rep1' and WO_FILETYPE=1 and WO_COMPANY_CODE='01'");
        // The saved name ends in _order.csv after a prefix, under catalina.home.
        assertTrue(stored.endsWith("_order.csv") && stored.startsWith(System.getProperty("catalina.home")));
        assertEquals("ITEM1,5", new String(Files.readAllBytes(new File(stored).toPath()), "UTF-8"));
        // Type 1 queues a WebSalesOrder transaction with status P for that file.
        assertEquals("WebSalesOrder|P", DatabaseUtil.getString("select \"TRANSACTION\" + '|' + status from nt_recv_trans"
                + " where partycode='CUST1' and filename='" + stored + "'"));

        String id = DatabaseUtil.getString("select WO_ID from weborder_file_import");
        // a user other than the superuser gets only his own files
        assertTrue(TestApp.http("GET", "/webOrderUpload.do?submitButton=download&uploadId=" + id + "&selCustId=CUST1", null).body
                .contains("The file is no longer there."));
        // A refused download leaves the file on disk.
        assertTrue(new File(stored).exists());
        page = TestApp.http("GET", "/webOrderUpload.do?submitButton=showUploadedlist", null, TestApp.signIn("SUPERUSER")).body;
        assertTrue(page.contains("Files: 1") && page.contains("Customer One") && page.contains("_order.csv"));
        // The superuser gets the file's content, and the file is deleted afterwards.
        assertEquals("ITEM1,5", TestApp.http("GET", "/webOrderUpload.do?submitButton=download&uploadId=" + id + "&selCustId=CUST1", null).body);
        assertFalse(new File(stored).exists());
        // An upload id with no row gives the same not-there message.
        assertTrue(TestApp.http("GET", "/webOrderUpload.do?submitButton=download&uploadId=99&selCustId=CUST1", null).body
                .contains("The file is no longer there."));
    }
}
