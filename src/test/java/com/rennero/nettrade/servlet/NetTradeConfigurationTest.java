/*
 * startNetTrade prepares a NetTrade app folder, starts an OutsideServer that answers both as HQ
 * and as the peer-group DNS, and seeds the outlet, contact and schedule rows that point at it. It
 * then starts the app. Each test drives a /req command and checks database rows, files on disk or
 * the server's boxes. One app and one server are shared by the whole class, and some tests change
 * shared rows, such as the WEBPORT setting.
 */
package com.rennero.nettrade.servlet;

import static com.rennero.testsupport.TestApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.nettrade.util.BackUpValidator;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.stubs.server.OutsideServer;
import com.rennero.testsupport.TestApp;

/** NetTrade's start and its /req commands against the HQ and peer-group DNS stand-ins. */
public class NetTradeConfigurationTest {

    /**
     * The server is set once in startApp, then used by hqBox for box URLs and stopped in stopApp.
     */
    static OutsideServer hq;

    /** An outlet (MYCUSTCODE 101) registered with the HQ HQ1 of company C1, served by a new stand-in; the app started. */
    public static OutsideServer startNetTrade(String... moreSql) throws Exception {
        // The configuration folder from TestApp.configure is the parent of the app folder, and the
        // database settings file is copied into the app folder.
        File conf = TestApp.configure();
        File app = new File(conf, "NetTradeJava"); // NetTrade's home is the folder above its app folder
        app.mkdir();
        Files.copy(new File(conf, "db_config.ini").toPath(), new File(app, "db_config.ini").toPath());
        // Both the system property and SetupConfig.appDir are set before start, so the app finds
        // its folder when it starts.
        System.setProperty("raymedi.app.path", app.getPath());
        SetupConfig.appDir = app.getCanonicalPath() + File.separator;
        // The server gets a free port, which is then written into transconfig and
        // comm_party_detail.
        OutsideServer server = new OutsideServer(0).start();
        // transconfig points the peer-group site at the server, WEBPORT 8087 is the port
        // registerIP reports, and the outlet with MYCUSTCODE 101 belongs to HQ1. Contact HQ1/1 is
        // reached at the server's port.
        sql("INSERT INTO shop_mast VALUES ('7.1','2','2024','5')",
                "INSERT INTO transconfig VALUES ('C','127.0.0.1:" + server.getPort() + "')",
                "INSERT INTO nt_config (nc_tran_type, nc_tran_slno) VALUES ('WEBPORT', 8087)",
                "UPDATE med_shop_mast SET msm_rad_lic_no='LIC7', msm_customerid='555'",
                "INSERT INTO ftp_settings (CODE,NAME,COMPANY_CODE,MYCUSTCODE,PTYPE,REG_STATUS) VALUES ('HQ1','Head Office','C1',101,'H','R')",
                "INSERT INTO comm_branch_master VALUES ('HQ1','1','H','R')",
                "INSERT INTO comm_party_detail VALUES ('HQ1','1','127.0.0.1'," + server.getPort() + ",2,1,0)",
                "INSERT INTO pos_table_version VALUES ('3','3.1')",
                "INSERT INTO HQUPDT_SCHEDULE (party_code, company_code, INCREMENT, OPTN) VALUES ('HQ1','C1',30,'0')");
        // The extra statements run after the base rows and before start, so callers can add to or
        // change the seed.
        sql(moreSql);
        TestApp.start();
        return server;
    }

    @BeforeClass
    public static void startApp() throws Exception {
        hq = startNetTrade();
    }

    @AfterClass
    public static void stopApp() throws Exception {
        // The app is stopped before the server it talks to.
        TestApp.stop();
        hq.stop();
    }

    /**
     * The failure message is the whole response, so a non-200 answer shows its body.
     */
    static String req(String command) throws Exception {
        TestApp.Response r = TestApp.http("GET", "/req/" + command, null);
        assertEquals(r.toString(), 200, r.status);
        return r.body;
    }

    /** Posts the file into the stand-in's box, or lists the box when content is null. */
    static String hqBox(String box, String fileName, String content) throws Exception {
        // With no content the box is listed; otherwise the content is uploaded under fileName.
        String base = "http://127.0.0.1:" + hq.getPort() + "/RayMedi_HQ/comm/";
        HttpURLConnection c = (HttpURLConnection) new URL(content == null ? base + "list?box=" + box
                : base + "upload?box=" + box + "&fileName=" + fileName).openConnection();
        if (content != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter reads the whole stream as one token, and an empty response
            // returns "".
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    @Test
    public void startReadsTheSettingsAndSchedulesTheBackup() throws Exception {
        assertEquals("7.1", InitNetTradeServlet.NT_MAIN_VERSION);
        assertTrue(InitNetTradeServlet.isHQActive);
        assertEquals("RPOS7", BackUpValidator.baseSchema);
        assertEquals("127.0.0.1:" + hq.getPort(), CmnlUtil.PEER_GROUP_SITE);
        assertTrue(new File(InitNetTradeServlet.ntHome, "Transactions").isDirectory());
        assertTrue(CommonSchedulerUtil.isTriggerExists("SCHEDULE_BACKUP", "TRG_SCHEDULE_BACKUP"));
        assertNotNull(DatabaseUtil.getString("SELECT TOTIME FROM HQUPDT_SCHEDULE"));
    }

    @Test
    public void registersAtThePeerGroupDnsWithThePortInitconfigReads() throws Exception {
        // The first registration uses the seeded 8087. The second shows that initconfig reads
        // nt_config again and picks up 8187.
        assertEquals("Registered LIC7 at 127.0.0.1:8087", req("registerIP").trim());
        sql("UPDATE nt_config SET nc_tran_slno=8187 WHERE nc_tran_type='WEBPORT'");
        assertEquals("Configuration update successful", req("initconfig").trim());
        assertEquals("Registered LIC7 at 127.0.0.1:8187", req("registerIP").trim());
    }

    @Test
    public void initcontactAcceptsOnlyAKnownContact() throws Exception {
        // HQ1/1 is the seeded contact, and HQ9 is unknown. A missing company part or an unknown
        // command gives "Invalid request".
        assertEquals("Contact update successful", req("initcontact/HQ1/1").trim());
        assertEquals("Contact update failed. Invalid contact", req("initcontact/HQ9/1").trim());
        assertEquals("Invalid request", req("initcontact/HQ1").trim());
        assertEquals("Invalid request", req("nosuchcommand").trim());
    }

    @Test
    public void sendTransQueuesTheFileAndSendFilesSendsItToItsContact() throws Exception {
        // The transaction query holds the placeholder $(ITEM). In the request, %3D is an encoded
        // "=", so ITEM=A1 fills the placeholder and only the A1 row is written to the file.
        sql("CREATE TABLE price_src (ITEM_CODE VARCHAR(20), PRICE DECIMAL(10,2))",
                "INSERT INTO price_src VALUES ('A1', 12.50), ('B2', 3)",
                "INSERT INTO comm_trans_master VALUES (900500, 'ITEM_PRICE', 'hq_item_price',"
                        + " 'select ITEM_CODE, PRICE from price_src where ITEM_CODE=''$(ITEM)''')");
        assertTrue(req("sendTrans/900500+ITEM%3DA1").startsWith("Sending outbound transactions..."));
        // The queued file waits with status 'P' until it is sent.
        String file = DatabaseUtil.getString("SELECT cot_file_name FROM comm_outbound_trans WHERE ctm_trans_id=900500 AND cot_status='P'");
        String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("#table=hq_item_price") && text.contains("\"A1\"") && !text.contains("B2"));

        // Sending only HQ9's files must leave HQ1's file pending. The plain sendFiles then sends
        // it, marks it 'C' and puts it into the HQ1 box.
        req("sendFiles/HQ9/1"); // another contact's files only
        assertEquals("P", DatabaseUtil.getString("SELECT cot_status FROM comm_outbound_trans WHERE ctm_trans_id=900500"));
        assertTrue(req("sendFiles").startsWith("Sending pending transactions"));
        assertEquals("C", DatabaseUtil.getString("SELECT cot_status FROM comm_outbound_trans WHERE ctm_trans_id=900500"));
        assertTrue(hqBox("HQ1", null, null).contains(new File(file).getName()));
    }

    @Test
    public void resetTriggerRunsTheCommunicationNow() throws Exception {
        // This queues a file directly in the outbound folder and the database, so only the
        // communication run started by resetTrigger can send it.
        File f = new File(CmnlUtil.OUTBOUND_DIR, "queued.csv");
        Files.write(f.toPath(), "#table=x\nA\n1\n".getBytes(StandardCharsets.UTF_8));
        sql("INSERT INTO comm_outbound_trans (cot_contact_id, cot_company_code, ctm_trans_id, cot_file_name) VALUES ('HQ1','1',900600,'" + f + "')");
        assertEquals("Scheduler reset", req("resetTrigger").trim());
        // Polls up to 50 times every 100 ms, about five seconds, for the run to mark the file 'C'.
        for (int i = 0; i < 50 && !"C".equals(DatabaseUtil.getString("SELECT cot_status FROM comm_outbound_trans WHERE ctm_trans_id=900600")); i++) {
            Thread.sleep(100);
        }
        assertEquals("C", DatabaseUtil.getString("SELECT cot_status FROM comm_outbound_trans WHERE ctm_trans_id=900600"));
    }

    @Test
    public void downloadsAndImportsTheHqFilesCheckingTheOutlet() throws Exception {
        sql("CREATE TABLE hq_price_advice (OutletId INT, LCODE VARCHAR(20), ITEM_CODE VARCHAR(20))");
        // The header names the target table with the $(POSDB) placeholder, the import class, the
        // validatecheck process and the CSV columns.
        String head = "#table=$(POSDB).dbo.hq_price_advice\n#class=com.rennero.nettrade.util.NTCustomProcessDataImpl\n"
                + "#process=validatecheck\nOutletId,LCODE,ITEM_CODE\n";
        // Files are uploaded to box 101, which is the seeded MYCUSTCODE of the outlet. The
        // download count of 3 includes setup.cfg.
        hqBox("101", "setup.cfg", "config");
        hqBox("101", "good.csv", head + "101,HQ1,A1\n");
        hqBox("101", "bad.csv", head + "101,HQX,B2\n");
        assertTrue(req("downloadFiles").contains("3 file(s) downloaded"));

        // good.csv has LCODE HQ1 and is imported, while bad.csv's HQX is rejected. The failed
        // file's status 'F' and its remark are read back joined together.
        String out = req("importFailedTrans");
        assertTrue(out, out.contains("Import successful") && out.contains("Import failed") && out.contains("Invalid lcode HQX"));
        assertEquals("A1", DatabaseUtil.getString("SELECT ITEM_CODE FROM hq_price_advice"));
        assertEquals("1", DatabaseUtil.getString("SELECT count(*) FROM hq_price_advice"));
        assertEquals("C", DatabaseUtil.getString("SELECT crt_status FROM comm_recv_trans WHERE crt_f_name='good.csv'"));
        assertTrue(DatabaseUtil.getString("SELECT crt_status || crt_remark FROM comm_recv_trans WHERE crt_f_name='bad.csv'").startsWith("FInvalid lcode HQX"));
        assertFalse(new File(CmnlUtil.INBOUND_DIR, "good.csv").exists()); // archived
    }
}
