/*
 * Runs the installer's two pre-requisite tools as child JVMs in a fresh installation root and
 * checks their exit codes. For the environment check it also checks which project properties the
 * tool rewrites, depending on what localdata.ini holds.
 */
package com.rennero.raymedi.webreporter.util.preReqCheck;

import static com.rennero.testsupport.TestApp.runTool;
import static com.rennero.testsupport.TestApp.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.TestApp;
import com.rennero.testsupport.TestApp.Response;

/** The installer's pre-requisite checks (JavaSampleTest, EnvironmentCheck) and their exit codes. */
public class PreReqCheckTest {

    private static File root;
    private static File checks;

    @BeforeClass
    public static void setUp() throws Exception {
        root = TestApp.installationRoot();
        checks = new File(root, "WebReporter/setup/preReqCheck");
        // A known SAM_URL before any run, so the test can tell whether EnvironmentCheck overwrote
        // it.
        TestApp.sql("update project_properties set prop_value = 'http://127.0.0.1:8090' where prop_name = 'SAM_URL'");
    }

    @Test
    public void javaSampleTestRunsOnTheJre() throws Exception {
        Response r = runTool(checks, JavaSampleTest.class.getName());
        assertEquals(0, r.status);
        assertTrue(r.body, r.body.contains("Sample Test Ran Successfully"));
    }

    @Test
    public void environmentCheckSetsTheDevUrlsOnlyInDevMode() throws Exception {
        // The root is new and localdata.ini is not written yet, so this first run finds no such
        // file and exits with 1.
        assertEquals(1, runTool(checks, EnvironmentCheck.class.getName()).status);

        write(root, "localdata.ini", "GFTSERVER=https://sam.vendor.example\nGFTSTORESERVER=https://store.vendor.example\n");
        // Each write replaces localdata.ini; with only the two server keys the tool exits with 11
        // and leaves SAM_URL as setUp set it.
        assertEquals(11, runTool(checks, EnvironmentCheck.class.getName()).status);
        assertEquals("http://127.0.0.1:8090", DatabaseUtil.getProjectProperty("SAM_URL"));

        write(root, "localdata.ini", "GFTPROV_SERVERPATH=https://samtest.vendor.example/prov\n");
        // With the provisioning path key the tool exits with 0 and writes both SAM_URL and
        // PEER_GROUP_SITE into project_properties.
        assertEquals(0, runTool(checks, EnvironmentCheck.class.getName()).status);
        assertEquals("http://labtest.vendor.example", DatabaseUtil.getProjectProperty("SAM_URL"));
        assertEquals("mysqldb:7373", DatabaseUtil.getProjectProperty("PEER_GROUP_SITE"));
    }
}
