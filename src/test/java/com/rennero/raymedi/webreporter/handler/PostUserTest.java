/*
 * Integration test of add-on user registration through POST /users. Licences are put straight into
 * AddOnLicenseUtil's map, a local HTTP server started here becomes the licence endpoint, and one
 * user name is seeded as already taken. Registration is refused for a missing, inactive or taken
 * case and for an OTP without confirmation, and saved with an API key once the order number is
 * confirmed. A third test drives EmpKeyGenerator directly to show that each attribute's key comes
 * from its own table.
 */
package com.rennero.raymedi.webreporter.handler;

import static com.rennero.testsupport.TestApp.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.DigestUtil;
import com.rennero.raymedi.webreporter.util.AddOnLicenseUtil;
import com.rennero.raymedi.webreporter.util.pojo.AddOnProductInfo;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.AutoKeyGenerator;
import com.rennero.stubs.server.OutsideServer;
import com.rennero.testsupport.TestApp;

/** An add-on user registered through the Smart API host. */
public class PostUserTest {

    /**
     * Request body of a registration; the first %s is the user id and the second the skew code,
     * both filled in by register.
     */
    private static final String USER = "{\"userId\":\"%s\",\"password\":\"secret\",\"roleId\":1,\"companyId\":1,\"apiKey\":{\"skewCode\":\"%s\"}}";
    private static OutsideServer outside;

    /** Puts the add-on licence in the state AddOnLicenseUtil's check leaves it in (tests start behind the check). */
    @SuppressWarnings("unchecked")
    public static void addOn(String code, String orderNo, boolean active) throws Exception {
        AddOnProductInfo info = new AddOnProductInfo();
        info.setAddOnCode(code);
        info.setAddOnName("Add-on " + code);
        info.setAddOnProductOrderNo(orderNo);
        info.setExpiryDate("2999-12-31");
        info.setIsActive(active);
        info.setLicenseStatusDesc(active ? "License is active" : "License is not active for Add-on " + code);
        // The map is a private static field, so it is reached by reflection; put replaces any
        // earlier entry of the same code, and the entry stays for the rest of the JVM.
        // SalesOrderTest calls this method too.
        Field licenses = AddOnLicenseUtil.class.getDeclaredField("addOnLicenses");
        licenses.setAccessible(true);
        ((Map<String, AddOnProductInfo>) licenses.get(null)).put(code, info);
        AddOnLicenseUtil.isLicenseInitialized = true;
    }

    @BeforeClass
    public static void startApp() throws Exception {
        TestApp.configure();
        outside = new OutsideServer(0).start();
        TestApp.start();
        // The licence endpoint property is pointed at the local server's port so the OTP check
        // talks to it.
        TestApp.sql("UPDATE project_properties SET PROP_VALUE = 'http://127.0.0.1:" + outside.getPort()
                + "/license_module/addonActivation.php?req=plugin' WHERE PROP_NAME = 'ECOMMERCE_SAM_URL'",
                "INSERT INTO RSM_EMPLOYEE_MASTER (REM_EMP_ID, REM_EMP_USERID, REM_ACTIVE) VALUES (5, 'taken', 'A')");
        // 901 is active with order number ORD-901, 902 is present but inactive, and 903, used
        // below, is absent.
        addOn("901", "ORD-901", true);
        addOn("902", "ORD-902", false);
    }

    @AfterClass
    public static void stopApp() throws Exception {
        TestApp.stop();
        outside.stop();
    }

    /**
     * Skew code, user name and the fixed OTP go in the query string, with any extra parameters
     * appended as given; the same user name and skew code fill the JSON body.
     */
    private static TestApp.Response register(String skewCode, String userName, String query) throws Exception {
        return http("POST", "/users?skewCode=" + skewCode + "&userName=" + userName + "&otp=1234" + query,
                String.format(USER, userName, skewCode));
    }

    @Test
    public void refusesWithoutAnActiveLicenceForATakenNameAndWhenTheOtpIsRefused() throws Exception {
        // Refusals in turn: no licence entry, an inactive one whose status text is returned, a
        // user name already in RSM_EMPLOYEE_MASTER, and an active licence without a confirmed
        // order number; none of them writes a detail row.
        assertReason("Licence Not Available", register("903", "anna", ""));
        assertReason("License is not active for Add-on 902", register("902", "anna", ""));
        assertReason("User name already exists", register("901", "taken", ""));
        // the SAM licence endpoint refuses every OTP
        assertReason("either you did not buy the license yet", register("901", "anna", ""));
        assertEquals("0", DatabaseUtil.getString("SELECT COUNT(*) FROM rsm_employee_dtl"));
    }

    @Test
    public void savesTheUserWithAnApiKeyOnceTheOrderNumberIsConfirmed() throws Exception {
        TestApp.Response r = register("901", "bob", "&confirm=ORD-901");
        assertEquals(r.toString(), 201, r.status);
        String apiKey = new JSONObject(r.body).getString("id");
        assertEquals(apiKey, DatabaseUtil.getString("SELECT API_KEY FROM rsm_employee_dtl WHERE SKEW_CODE = '901'"));
        // The stored password is the MD5 digest of the plain one sent in the body.
        assertEquals(DigestUtil.getMD5("secret"), DatabaseUtil.getString("SELECT REM_EMP_PASSWORD FROM RSM_EMPLOYEE_MASTER "
                + "WHERE REM_EMP_USERID = 'bob'"));
        // the skew code's one user is taken over by the next confirmed registration
        assertEquals(201, register("901", "carl", "&confirm=ORD-901").status);
        assertEquals("carl", DatabaseUtil.getString("SELECT REM_EMP_USERID FROM RSM_EMPLOYEE_MASTER m JOIN rsm_employee_dtl d "
                + "ON m.REM_EMP_ID = d.USERID WHERE d.SKEW_CODE = '901'"));
    }

    @Test
    public void keysOfSeveralAttributesComeEachFromItsOwnTable() throws Exception {
        // Row ID 40 lifts the detail table's maximum apart from the master table's, so a generator
        // that read one table for both keys would fail one of the two assertions.
        TestApp.sql("INSERT INTO rsm_employee_dtl (ID, USERID, SKEW_CODE) VALUES (40, 5, '999')");
        EmpKeyGenerator generator = new EmpKeyGenerator();
        Attribute user = new Attribute("id", "REM_EMP_ID", false, null, new AutoKeyGenerator(generator, "RSM_EMPLOYEE_MASTER",
                "REM_EMP_ID", Collections.<String, Object>singletonMap("REM_EMP_ID", 2147483647)));
        Attribute apiKey = new Attribute("autoId", "ID", false, null, new AutoKeyGenerator(generator, "RSM_EMPLOYEE_DTL",
                "ID", Collections.<String, Object>singletonMap("ID", 2147483647)));
        try (Connection con = ConnectionUtil.getConnection()) {
            // One key is asked for both attributes in one call, and each is expected to be its own
            // table's maximum plus one.
            Map<String, Long> keys = generator.generateKeys(con, new Attribute[] {user, apiKey}, new HashMap<String, Object>(), 1);
            assertEquals(DatabaseUtil.getString("SELECT MAX(REM_EMP_ID) + 1 FROM RSM_EMPLOYEE_MASTER"), keys.get("id").toString());
            assertEquals(DatabaseUtil.getString("SELECT MAX(ID) + 1 FROM rsm_employee_dtl"), keys.get("autoId").toString());
        } finally {
            generator.close();
        }
    }

    private static void assertReason(String reason, TestApp.Response r) {
        assertEquals(r.toString(), 400, r.status);
        assertTrue(r.toString(), r.body.contains(reason));
    }
}
