/*
 * Starts an OutsideServer on a free port and points SAM_URL and CATALOG_API_URL at it. It then
 * seeds the shop customer id, an admin user, a Catalog add-on with a past expiry date, a
 * long-lived token "tok" for product 553, two local items and one catalogue mapping, and starts
 * the app once for all tests. The tests cover refused and deleted long-lived tokens, the
 * item-mapping update with its GST and HSN flags, and the catalogue master import with the status
 * it posts to SAM. All tests share one database, and some of them change the mapping rows.
 */
package com.rennero.catalogmapping.controller;

import static com.rennero.testsupport.TestApp.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.stubs.server.OutsideServer;
import com.rennero.stubs.server.SamHandler;
import com.rennero.testsupport.TestApp;
import com.rennero.testsupport.TestApp.Response;

/** The long lived token service (/webreporter/llt) and the catalogue services it opens (item mapping, master import). */
public class CatalogAndLltServicesTest {

    /**
     * This is the header that carries the long-lived token; the value "tok" is seeded for product
     * 553 and admin.
     */
    private static final String TOKEN = "X-Service-Auth-Token";
    private static OutsideServer outside;

    @BeforeClass
    public static void up() throws Exception {
        // Port 0 lets the system pick a free port, and getPort then supplies it for every URL that
        // points at this server.
        outside = new OutsideServer(0).start();
        TestApp.configure();
        // The expiry date is encrypted with CommonUtil.blowfishEncryption and stored as lowercase
        // hex, two digits per byte. This is the form in which the add-on row keeps addon_exp_date.
        StringBuilder expired = new StringBuilder();
        for (byte b : CommonUtil.blowfishEncryption("2020-01-01", "1c363e82e2db9a14a556e4258e9ebe62")) {
            expired.append(String.format("%02x", b));
        }
        String url = "http://127.0.0.1:" + outside.getPort();
        // These rows are written after configure and before start. The token row is valid until
        // five days after the current date and has status 'A'.
        TestApp.sql("update med_shop_mast set MSM_CUSTOMERID = 'C100'",
                "update project_properties set PROP_VALUE = '" + url + "' where PROP_NAME = 'SAM_URL'",
                "update project_properties set PROP_VALUE = '" + url + "/catalogapi' where PROP_NAME = 'CATALOG_API_URL'",
                "insert into RSM_EMPLOYEE_MASTER (REM_EMP_ID, REM_EMP_USERID, REM_ROLE_ID) values (7, 'admin', 1)",
                "insert into med_addon_lic_mast (addon_prod_code, ADDON_PRODUCT_NAME, addon_status, addon_exp_date) values (810, 'Catalog', 'YES', '" + expired + "')",
                "insert into llt_auth_master values ('553', 'admin', 'tok', dateadd(day, 5, current_date), 'A', now(), now())",
                "insert into promas (pcode, name, GST_RATE) values ('P1', 'Paracetamol 500', 5), ('P2', 'Dolo 650', 5)",
                "insert into catalog_item_mast values ('CAT1', 'Paracetamol 500', '3004', 12, 1)",
                "insert into catalog_local_item_map values ('P1', 'CAT1', 0)");
        TestApp.start();
    }

    @AfterClass
    public static void down() throws Exception {
        TestApp.stop();
        outside.stop();
    }

    @Test
    public void lltIsRefusedWhileTheLicenceIsExpiredAndDeleted() throws Exception {
        byte[] json = "{\"product_code\":\"810\",\"user_id\":\"admin\",\"emp_id\":7}".getBytes(StandardCharsets.UTF_8);
        // ECB without padding needs whole 8-byte Blowfish blocks, so the length is rounded up.
        // Here the JSON is 51 bytes, and (51+7)/8*8 = 56.
        byte[] padded = new byte[(json.length + 7) / 8 * 8];
        // The array is filled with spaces first, so after the copy the extra bytes in the last
        // block are spaces.
        java.util.Arrays.fill(padded, (byte) ' ');
        System.arraycopy(json, 0, padded, 0, json.length);
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        // The key is the UTF-8 bytes of this string. The ciphertext is Base64 encoded into the
        // "payload" field of the request body.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("C100476f46727567616c".getBytes(StandardCharsets.UTF_8), "Blowfish"));
        String payload = Base64.getEncoder().encodeToString(cipher.doFinal(padded));
        // Add-on 810 was seeded with a past expiry date, so the token request is expected to be
        // refused with 409.
        assertEquals(409, http("POST", "/webreporter/llt", "{\"payload\":\"" + payload + "\"}").status);

        // A token row for 810 is inserted so the DELETE has something to remove; afterwards none
        // remain.
        TestApp.sql("insert into llt_auth_master values ('810', 'admin', 'other', current_date, 'A', now(), now())");
        assertTrue(http("DELETE", "/webreporter/llt/810/admin", null).body.contains("Successfully deleted"));
        assertEquals("0", DatabaseUtil.getString("select count(1) from llt_auth_master where product_code = '810'"));
    }

    @Test
    public void mappedItemsTakeTheCatalogueHsnAndTheGstOnlyWhenAsked() throws Exception {
        // This GET is only a check that the token header is accepted.
        assertEquals("Get API working successfully....!", http("GET", "/webreporter/item", null, TOKEN, "tok").body);
        // The unsynced count is read before the POST, because the response message is expected to
        // equal it.
        String unsynced = DatabaseUtil.getString("select count(1) from catalog_local_item_map where SYNCED_WITH_LOCAL = 0");
        Response withoutGst = http("POST", "/webreporter/item", "{\"updateGst\":\"0\"}", TOKEN, "tok");
        assertEquals(unsynced, new JSONObject(withoutGst.body).getString("message"));
        // updateHsn is absent and updateGst is "0", so P1 keeps a null HSN and its original 5.00
        // GST. The POST still marks every mapping as synced.
        assertEquals(null, DatabaseUtil.getString("select HSN_CODE from promas where pcode = 'P1'")); // HSN not asked for
        assertEquals("5.00", DatabaseUtil.getString("select GST_RATE from promas where pcode = 'P1'"));
        assertEquals("0", DatabaseUtil.getString("select count(1) from catalog_local_item_map where SYNCED_WITH_LOCAL = 0"));

        // Resetting the flag makes P1 pending again, so the second POST processes it with both
        // updates asked for.
        TestApp.sql("update catalog_local_item_map set SYNCED_WITH_LOCAL = 0");
        http("POST", "/webreporter/item", "{\"updateGst\":\"1\",\"updateHsn\":\"1\"}", TOKEN, "tok");
        // Both values come from catalogue item CAT1, which has GST 12 and HSN 3004.
        assertEquals("12.00", DatabaseUtil.getString("select GST_RATE from promas where pcode = 'P1'"));
        assertEquals("3004", DatabaseUtil.getString("select HSN_CODE from promas where pcode = 'P1'"));
    }

    @Test
    public void masterImportLoadsTheCatalogueAndPostsItsStatusToSam() throws Exception {
        // the catalogue API publishes a new version with one item
        HttpURLConnection publish = (HttpURLConnection) new URL("http://127.0.0.1:" + outside.getPort() + "/catalogapi/catalog").openConnection();
        // The published item has the same name as local item P2. The test expects the import to
        // map P2 to CAT2 and to report the new catalogue version 1 to SAM.
        publish.setRequestMethod("POST");
        publish.setDoOutput(true);
        publish.getOutputStream().write("{\"items\":[{\"itemCode\":\"CAT2\",\"itemName\":\"Dolo 650\",\"hsnCode\":\"3004\",\"gstTaxRate\":12}]}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, publish.getResponseCode());
        Response imported = http("GET", "/webreporter/masterImport", null, TOKEN, "tok");
        assertEquals("CATDW: Catalog master imported successfully", new JSONObject(imported.body).getString("message"));
        assertEquals("CAT2", DatabaseUtil.getString("select CAT_ITEM_CODE from catalog_local_item_map where LOCAL_ITEM_CODE = 'P2'"));
        // SamHandler keeps the requests it received in order, and the last one is the patch-update
        // status from this import.
        Map<String, String> last = SamHandler.requests().get(SamHandler.requests().size() - 1);
        JSONObject status = new JSONObject(last.get("body"));
        assertEquals("patchUpdate", status.getString("purpose"));
        assertEquals("S", status.getString("updateStatus"));
        assertEquals("1", status.getString("toVersion"));
    }
}
