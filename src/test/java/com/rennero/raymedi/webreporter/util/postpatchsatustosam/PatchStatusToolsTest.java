/*
 * Runs the two patch status tools as separate JVMs against a fresh installation root whose file
 * database the child processes can also open. It then checks what they leave behind: a properties
 * file holding the installed version, and one queued POST_TO_CRM row. setUp empties POST_TO_CRM
 * once, so the row the second test reads can only come from its own tool run.
 */
package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import static com.rennero.testsupport.TestApp.runTool;
import static com.rennero.testsupport.TestApp.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.webreporter.util.WebReporterUtil;
import com.rennero.testsupport.TestApp;
import com.rennero.testsupport.TestApp.Response;

/** The patch status tools run by the WebReporter patch (BeforePatchVersion, PostToCRMInsert). */
public class PatchStatusToolsTest {

    /**
     * Installation root shared by both tests; the tools' input and output files sit here, two
     * folders above their working folder setup.
     */
    private static File root;
    private static File setup;

    @BeforeClass
    public static void setUp() throws Exception {
        root = TestApp.installationRoot();
        setup = new File(root, "WebReporter/setup");
        TestApp.sql("delete from POST_TO_CRM");
    }

    @Test
    public void beforePatchVersionWritesTheInstalledVersion() throws Exception {
        assertEquals(0, runTool(setup, BeforePatchVersion.class.getName()).status);
        // The whole file is compared, so the tool must write exactly this one line with no
        // trailing newline.
        assertEquals("Before_patch_version=" + WebReporterUtil.getWebReporterVersionNumber(),
                new String(Files.readAllBytes(new File(root, "patch_version.properties").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void postToCrmInsertQueuesThePatchLogForSam() throws Exception {
        write(root, "Version.ini", "Current_version=7.1\n");
        write(root, "wr_installation_status.ini", "ExitCode=0\n");
        Response r = runTool(setup, PostToCRMInsert.class.getName());
        // The tool's console output is the failure message, so a non-zero exit shows why.
        assertEquals(r.body, 0, r.status);
        try (Connection con = ConnectionUtil.getConnection();
                ResultSet rs = con.createStatement().executeQuery("select * from POST_TO_CRM")) {
            assertTrue(rs.next());
            assertEquals("WEBREPORTER PATCH", rs.getString("PTC_PURPOSE"));
            assertEquals("P", rs.getString("PTC_STATUS"));
            assertEquals("S", rs.getString("PTC_PATCH_STATUS"));
            assertEquals("Web Reporter Patch", rs.getString("PTC_REMARKS"));
            assertEquals("" + WebReporterUtil.getWebReporterVersionNumber(), rs.getString("PTC_PATCH_VERSION"));
            String xml = rs.getString("PTC_META_DATA");
            assertTrue(xml, xml.contains("<current_version>7.1</current_version>") && xml.contains("<patch_status>S</patch_status>"));
            // The identity must start with 0 followed by word characters, and eidendity must be
            // exactly 32 lowercase hex digits.
            assertTrue(xml, xml.matches(".*<idendity>0\\w+</idendity><eidendity>[0-9a-f]{32}</eidendity>.*"));
            // ZIP data begins with the bytes P and K; ISO-8859-1 turns each byte into one
            // character, so the first two bytes compare as text.
            assertEquals("PK", new String(rs.getBytes("PTC_ATTACHMENT"), 0, 2, StandardCharsets.ISO_8859_1));
        }
    }
}
