package com.rennero.raymedi.webreporter.webservice.resource;

import static com.rennero.testsupport.TestApp.http;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.testsupport.TestApp;

public class WebServicesTest {

    @BeforeClass
    public static void startApp() throws Exception {
        TestApp.configure();
        TestApp.sql("insert into RSM_EMPLOYEE_MASTER (REM_EMP_ID, REM_EMP_USERID, REM_EMP_PASSWORD, REM_ROLE_ID) values (7, 'admin', '"
                + com.rennero.raymedi.common.util.DigestUtil.getMD5("old") + "', 1)");
        TestApp.sql("insert into med_shop_mast (MSM_CUSTOMERID, MSM_RAD_LIC_NO) values ('C100', 'LIC1')");
        TestApp.start();
    }

    @AfterClass
    public static void stopApp() throws Exception {
        TestApp.stop();
    }

    @Test
    public void probe() throws Exception {
        String[][] reqs = {
            {"GET", "/webreporter/appSession/getAppSessionDetails"},
            {"GET", "/webreporter/mailserver/getconfig"},
            {"GET", "/webreporter/customer/mfrlist"},
            {"GET", "/webreporter/customer/contactus"},
            {"GET", "/webreporter/customer/displaysettings"},
            {"GET", "/webreporter/hasSrAccess?reportId=1"},
            {"GET", "/webreporter/initlicense"},
            {"GET", "/webreporter/nonAccessibleReports"},
            {"GET", "/webreporter/ProductVersionList"},
            {"GET", "/webreporter/reGenOTP"},
            {"GET", "/webreporter/addOnInfo"},
            {"GET", "/webreporter/propValue"},
            {"GET", "/webreporter/peergroup/getdetails"},
        };
        for (String[] r : reqs) {
            System.out.println("PROBE " + r[1] + " -> " + http(r[0], r[1], null, "propName", "LLT_VALIDITY_DAYS", "skewCode", "805,553"));
        }
        String[] s = TestApp.signIn("admin");
        System.out.println("PROBE login -> " + http("GET", "/webreporter/peergroup/updatedetails", null, s));
        for (String[] r : reqs) {
            System.out.println("PROBE " + r[1] + " -> " + http(r[0], r[1], null, "propName", "LLT_VALIDITY_DAYS", "skewCode", "805,553"));
        }
        System.out.println("PROBE chpw -> " + http("POST", "/webreporter/changepassword", "{\"oldPassword\":\"old\",\"newPassword\":\"new\"}"));
        System.out.println("PROBE dispset -> " + http("POST", "/webreporter/customer/displaysettings", "{\"showPhone\":false,\"showEmail\":true}"));
    }
}
