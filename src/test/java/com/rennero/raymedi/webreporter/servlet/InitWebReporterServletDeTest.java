/*
 * Starts the app as DE with web order and smart reports switched on, then checks what the start
 * set: the installation post it sent to a local HTTP server, the main title and two static flags.
 * The second test reruns updateDynamicProperties for each base product to check the peer-group
 * port it derives when none is set.
 */
package com.rennero.raymedi.webreporter.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.stubs.server.OutsideServer;
import com.rennero.stubs.server.SamHandler;
import com.rennero.testsupport.TestApp;

/** The start's branches: on DE (the Raymedi database) as web order with smart reports, and the peer-group port per base product. */
public class InitWebReporterServletDeTest {

    private static OutsideServer outside;

    @BeforeClass
    public static void startApp() throws Exception {
        TestApp.configure("BaseProduct=DE", "Is_weborder=1", "srfw=true");
        outside = new OutsideServer(0).start();
        // Every property pointing at port 8090 on the loopback host is redirected to the local
        // server before the start, so the start's outgoing posts reach it and are recorded by
        // SamHandler.
        TestApp.sql("update project_properties set prop_value = replace(prop_value, '127.0.0.1:8090', '127.0.0.1:" + outside.getPort() + "')");
        TestApp.start();
    }

    @AfterClass
    public static void stopApp() throws Exception {
        TestApp.stop();
        outside.stop();
    }

    @Test
    public void deStartsAsWebOrderWithSmartReports() {
        assertTrue(SamHandler.requests().toString(), SamHandler.requests().stream().anyMatch(r -> r.get("body").contains("\"wrInstallationStatus\"")
                && r.get("body").contains("\"baseProduct\":\"DE\"") && r.get("body").contains("\"identity\":\"0RPOS7\"")));
        assertEquals("RayMedi WebOrder", SetupConfig.res_main_title);
        assertTrue(InitWebReporterServlet.is_weborder);
        assertTrue(SetupConfig.callSmartReport);
    }

    @Test
    public void peerGroupPortFollowsTheBaseProductUnlessSet() throws Exception {
        TestApp.sql("update project_properties set prop_value = '0' where prop_name = 'WR_PEER_GROUP_PORT'");
        // With WR_PEER_GROUP_PORT at 0, each base product gets its own port; a nonzero value then
        // overrides it, as 8585 shows.
        String[][] ports = {{"DE", "8282"}, {"RPOS6", "8382"}, {"RPOS7", "8482"}};
        try {
            for (String[] p : ports) {
                InitWebReporterServlet.base_product = p[0];
                InitWebReporterServlet.updateDynamicProperties();
                assertEquals(p[0], Integer.parseInt(p[1]), CmnlUtil.PEER_GROUP_PORT);
            }
            TestApp.sql("update project_properties set prop_value = '8585' where prop_name = 'WR_PEER_GROUP_PORT'");
            InitWebReporterServlet.updateDynamicProperties();
            assertEquals(8585, CmnlUtil.PEER_GROUP_PORT);
        } finally {
            // base_product is static and shared, so it is put back to this class's DE whatever the
            // outcome.
            InitWebReporterServlet.base_product = "DE";
        }
    }
}
