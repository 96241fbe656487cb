/*
 * Runs the installer's post-install check tools as separate processes from the postReqCheck folder
 * and checks the exit codes the installer reads. The run helper puts JVM options before the tool's
 * class name, and setGateway replaces the POS_SERVE row that switches the gateway on (1) or off
 * (0). Tests stand up a throwaway local HTTP server, or borrow a freed port that nothing listens
 * on, to simulate working and failing services.
 */
package com.rennero.raymedi.webreporter.util.postReqCheck;

import static com.rennero.testsupport.TestApp.runTool;
import static com.rennero.testsupport.TestApp.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.testsupport.TestApp;
import com.sun.net.httpserver.HttpServer;

/** The installer's post-install checks and the exit codes the installer reads. */
public class PostReqCheckTest {

    private static File root;
    private static File checks;

    @BeforeClass
    public static void setUp() throws Exception {
        root = TestApp.installationRoot();
        checks = new File(root, "WebReporter/setup/postReqCheck");
        TestApp.sql("update med_shop_mast set MSM_CUSTOMERID = 'CUST42'");
    }

    /**
     * Builds the command with the JVM options first and the class name last, e.g. one option
     * "-Dx=1" gives ["-Dx=1", class name]; it returns only the exit status.
     */
    private static int run(Class<?> tool, String... jvmOptions) throws Exception {
        String[] command = java.util.Arrays.copyOf(jvmOptions, jvmOptions.length + 1);
        command[jvmOptions.length] = tool.getName();
        return runTool(checks, command).status;
    }

    /**
     * Deletes the row first so exactly one POS_SERVE row holds the new value.
     */
    private static void setGateway(int slno) throws Exception {
        TestApp.sql("delete from med_seq_mast where msqm_tran_type = 'POS_SERVE'",
                "insert into med_seq_mast (msqm_tran_type, msqm_tran_slno) values ('POS_SERVE', " + slno + ")");
    }

    @Test
    public void apiServiceCheckCallsTheLocalProductVersionList() throws Exception {
        setGateway(0);
        // Port 0 lets the system choose a free port, which is then stored as WR_PEER_GROUP_PORT so
        // the tool calls this server.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/WebReporter/webreporter/ProductVersionList", ex -> {
            // A length of -1 sends the 200 with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        web.start();
        try {
            TestApp.sql("update project_properties set prop_value = '" + web.getAddress().getPort() + "' where prop_name = 'WR_PEER_GROUP_PORT'");
            assertEquals(0, run(ApiServiceCheck.class));
            // with the gateway on and its True order link down, the local service answers
            try (ServerSocket closed = new ServerSocket(0)) {
                write(root, "gft_gateway/domain.txt", "domain_url=127.0.0.1:" + closed.getLocalPort() + "\n");
            }
            setGateway(1);
            assertEquals(0, run(ApiServiceCheck.class));
            setGateway(0);
        } finally {
            // Stopping the server before the last run leaves nothing on the stored port, so the
            // check must exit with 1.
            web.stop(0);
        }
        assertEquals(1, run(ApiServiceCheck.class));
    }

    @Test
    public void gatewayPropCheckComparesTheGatewayIniWithTheDatabase() throws Exception {
        // Exit 1 here, with no gateway executable present.
        assertEquals(1, run(gatewayPropCheck.class));
        // the tool tests for "<dir>\<file>" (a file in the folder on Windows, a file of that name elsewhere)
        write(root, "gft_gateway\\gft_gateway.exe", "");
        // With the executable present but no matching ini, the exit is 2.
        assertEquals(2, run(gatewayPropCheck.class));
        write(root, "gft_gateway\\gft_gateway.ini", "");
        write(root, "gft_gateway/gft_gateway.ini", "[CONFIG]\r\nCUSTOMERID=CUST42\r\nSERVERPATH=http://localhost:8482\r\n");
        TestApp.sql("update project_properties set prop_value = '8482' where prop_name = 'WR_PEER_GROUP_PORT'");
        // Exit 0 once the ini's customer ID and server path match the database's customer and
        // port.
        assertEquals(0, run(gatewayPropCheck.class));
        TestApp.sql("update project_properties set prop_value = '8080' where prop_name = 'WR_PEER_GROUP_PORT'");
        // A port that differs from the ini's server path gives 2 again.
        assertEquals(2, run(gatewayPropCheck.class));
        write(root, "gft_gateway/gft_gateway.ini", "[CONFIG]\r\nCUSTOMERID=CUST42\r\n"); // no server path
        assertEquals(2, run(gatewayPropCheck.class));
    }

    @Test
    public void networkConnectivityCheckFailsWithoutANetwork() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // every connection goes through a SOCKS proxy that is not there: no network
        assertEquals(1, run(NetworkConnectivityCheck.class, "-DsocksProxyHost=127.0.0.1", "-DsocksProxyPort=" + closedPort));
    }

    @Test
    public void gatewayEnableCheckExitsWithOneWhenTheGatewayIsOff() throws Exception {
        setGateway(1);
        // Exit 0 while the gateway is on and 1 while it is off.
        assertEquals(0, run(GatewayEnableCheck.class));
        setGateway(0);
        assertEquals(1, run(GatewayEnableCheck.class));
    }
}
