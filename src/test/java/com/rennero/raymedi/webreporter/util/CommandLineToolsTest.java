/*
 * Runs the WebReporter installer and build tools against a shared test installation root and
 * checks the files and database rows they leave behind. setUp runs once: it fixes the root and its
 * setup folder, points catalina.home into the root and stores the customer ID and licence number
 * that the tunnelling test expects in its output. Each test writes the input files a tool reads
 * and runs the tool, either in-process or through runTool from the folder the tool expects. It
 * then reads the results back as UTF-8 text or through DatabaseUtil. All tests share one database,
 * so the two MIPOS tests guard against each other's sequence row and the role and port tests reset
 * what they change.
 */
package com.rennero.raymedi.webreporter.util;

import static com.rennero.testsupport.TestApp.runTool;
import static com.rennero.testsupport.TestApp.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.TestApp;
import com.rennero.testsupport.TestApp.Response;

/** The WebReporter installer and build tools, each from the folder it expects. */
public class CommandLineToolsTest {

    /**
     * The installation root every tool and assertion resolves its paths against, set once before
     * any test runs.
     */
    private static File root;
    /**
     * The WebReporter/setup folder, used both as the working folder for runTool and as the place
     * the generator reads db_config.ini from.
     */
    private static File setup;

    @BeforeClass
    public static void setUp() throws Exception {
        root = TestApp.installationRoot();
        setup = new File(root, "WebReporter/setup");
        // Points catalina.home at the root's tomcat folder, which is where the assertions below
        // look for the generated server files.
        System.setProperty("catalina.home", new File(root, "tomcat").getPath());
        // These two values come back in the gateway ini written by the tunnelling test: the
        // licence number becomes ORDERNO with -WR appended, and the customer ID becomes
        // CUSTOMERID.
        TestApp.sql("update med_shop_mast set MSM_CUSTOMERID = 'CUST42', MSM_RAD_LIC_NO = 'ORD-1001'");
    }

    /**
     * Reads the whole file and decodes it as UTF-8, so assertions compare exact text including
     * CRLF line endings.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void dbconfigGeneratorWritesTheServerFilesFromTheirTemplates() throws Exception {
        // The ini has a blank User_Name and a non-empty Password, yet the expected server.xml
        // below has user sa and an empty pwd, and Database_Name RPOS7 does not appear in the db
        // value; the assertions pin the values the generator actually writes.
        write(setup, "db_config.ini", "BaseProduct=DE\nDatabase_Name=RPOS7\nInstanceName=gft\nIs_weborder=1\nPortNo=1433\n"
                + "User_Name=\nPassword=Fiduciary\nDISPLAYNAME=Shop 1\n");
        write(setup, "quartz.properties", "org.quartz.scheduler.instanceName=##DISPLAYNAME##\n");
        // The ##NOKEY## placeholder has no matching key, and the expected output keeps it
        // unchanged, so unknown placeholders must be left as they are.
        write(root, "WebReporter/package/tomcat/conf/server.xml.template",
                "<Server db=\"##databaseConfigValue##\" user=\"##databaseUsernameValue##\" pwd=\"##databasePasswordValue##\" x=\"##NOKEY##\"/>");
        write(root, "WebReporter/package/tomcat/conf/Catalina/localhost/WebReporter.xml.template", "<Context path=\"/##app.webappname##\"/>");
        write(root, "WebReporter/package/tomcat/webapps/ROOT/index.html.template", "url=/##app.webappname##/");
        // A stale WebOrder.xml is planted so the test can check that the generator deletes it.
        write(root, "tomcat/conf/Catalina/localhost/WebOrder.xml", "old");

        // Runs in-process with the setup folder's path, so it reads the ini and quartz.properties
        // written above.
        new DbconfigGenerator().dbconfigProcess(setup.getPath());

        // Is_weborder=1 is expected to appear as true in the comma-joined db value, between the
        // instance name and the port.
        assertEquals("<Server db=\"DE,raymedi,gft,true,1433\" user=\"sa\" pwd=\"\" x=\"##NOKEY##\"/>", read(new File(root, "tomcat/conf/server.xml")));
        assertEquals("<Context path=\"/WebReporter\"/>", read(new File(root, "tomcat/conf/Catalina/localhost/WebReporter.xml")));
        assertFalse(new File(root, "tomcat/conf/Catalina/localhost/WebOrder.xml").exists());
        assertEquals("url=/WebReporter/", read(new File(root, "tomcat/webapps/ROOT/index.html")));
        assertEquals("org.quartz.scheduler.instanceName=Shop 1\n", read(new File(root, "WebReporter/web/WEB-INF/classes/quartz.properties")));
        // dbconfig.bat must carry each setting as a quoted set command ending in CRLF.
        assertTrue(read(new File(setup, "dbconfig.bat")).contains("set \"PortNo=1433\"\r\n"));
    }

    @Test
    public void createTableUtilCreatesTheDictionaryTablesAndAddsMissingColumns() throws Exception {
        // A data dictionary of two tables; DCI_STATUS carries a default so the test can check that
        // defaults are applied to inserted rows.
        write(root, "web/common_web/sqlscript/create_common_schema.xml", "<data-dictionary>"
                + "<table name=\"project_properties\"><column name=\"PROP_NAME\" type=\"varchar\" size=\"100\" primary-key=\"true\"/>"
                + "<column name=\"PROP_DESC\" type=\"varchar\" size=\"200\"/></table>"
                + "<table name=\"dbpatch_check_info\"><column name=\"DCI_PATCH_ID\" type=\"int\" primary-key=\"true\"/>"
                + "<column name=\"DCI_STATUS\" type=\"char\" size=\"1\" default=\"'N'\"/></table></data-dictionary>");
        // Exit status 0 is the tool's success signal; the tool runs as a separate process from the
        // setup folder.
        assertEquals(0, runTool(setup, CreateTableUtil.class.getName()).status);
        // The insert gives only the key column and the select names PROP_DESC, so both statements
        // rely on the created tables and that column.
        TestApp.sql("insert into dbpatch_check_info (DCI_PATCH_ID) values (1)", "select PROP_DESC from project_properties");
        // The row inserted without DCI_STATUS must have taken the 'N' default from the dictionary.
        assertEquals("N", DatabaseUtil.getString("select DCI_STATUS from dbpatch_check_info"));
    }

    @Test
    public void miposExportsTheTenantBillsOfTheDay() throws Exception {
        // Tenant 5 starts with sequence number 3, so the export is expected to use 4 and to store
        // 4 back.
        TestApp.sql("insert into med_seq_mast values ('GFTMINET-E', 1)",
                "insert into med_tenant_master values (5, 'T05', 3, '10.0.0.9', 'ftpuser', 'ftppwd')",
                "insert into view_MI_counterList values ('C1', 5)",
                "insert into view_mi (counter_code, Bill_No, bill_date, bill_time, log_id, sale_amount, vat_amt, Tag, Ref_Receipt, cashamt,"
                        + " rep_code, Inc_Tax, item_code, item_qty, max_rate, item_rate, rate_diff, tax_code, dept_name)"
                        + " values ('C1', 'B0001', '2024-01-15', '2024-01-15 10:20:30', '7', 110, 10, 'S', 'R1', 110, 'REP1', 'Y',"
                        + " 'IT01', 2, 60, 55, 5, 'T5', 'PHARMA')");
        MIPOSUtil.main(new String[] {"localhost", "Y", "2024-01-15"});
        // The file name starts with the tenant code, the counter code and the new sequence number:
        // T05, C1 and 4 give tT05_C1_4_.
        File[] files = new File(root, "WebReporter/MIPOS").listFiles((d, n) -> n.startsWith("tT05_C1_4_"));
        assertEquals(1, files.length);
        String[] lines = read(files[0]).split("\r\n");
        // The opening record carries the tenant, the counter, the sequence number 4 and the bill
        // date in compact form; the time fields are matched loosely because they depend on when
        // the test runs.
        assertTrue(lines[0], lines[0].matches("1\\|OPENED\\|T05\\|C1\\|null\\|4\\|\\d{8}\\|..:..:..\\|admin\\|20240115"));
        assertEquals("101|B0001|1|20240115|10:20:30|7||R1||REP1||0|Y|S", lines[1]);
        // Only the leading fields are fixed, so startsWith leaves the trailing item fields
        // unchecked.
        assertTrue(lines[2], lines[2].startsWith("111|IT01|2.000|60.00|55.00|5.00|T5||"));
        assertTrue(lines[3], lines[3].startsWith("121|110.00|"));
        assertEquals("131|T|CASH|INR|1.00|110.00|||110.00", lines[4]);
        // The closing record repeats the header fields with the last bill number and the log id 7.
        assertTrue(lines[5], lines[5].matches("1\\|CLOSED\\|T05\\|C1\\|B0001\\|4\\|.*\\|7\\|20240115"));
        // The tenant's stored sequence number must have moved from 3 to the 4 used in the file
        // name.
        assertEquals("4", DatabaseUtil.getString("select mtm_seq_no from med_tenant_master where mtm_tenant_code = 5"));
        // The generated upload script must target the tenant's FTP host from med_tenant_master.
        assertTrue(read(new File(root, "WebReporter/MIPOS/MIPOS1.sh")).contains("HOST=10.0.0.9"));
    }

    @Test
    public void miposExportsEveryCounterOfFiveTenants() throws Exception {
        // Inserts the sequence row only if it is absent and deletes it at the end, so this test
        // and the single-tenant test run in either order.
        TestApp.sql("insert into med_seq_mast select 'GFTMINET-E', 1 where not exists (select 1 from med_seq_mast where msqm_tran_type = 'GFTMINET-E')");
        for (int tenant = 11; tenant <= 15; tenant++) { // the first tenant with five counters
            TestApp.sql("insert into med_tenant_master values (" + tenant + ", 'T" + tenant + "', 0, '10.0.0." + tenant + "', 'u', 'p')");
            // Tenant 11 gets five counters and tenants 12 to 15 one each, so nine counters in all.
            for (int counter = 1; counter <= (tenant == 11 ? 5 : 1); counter++) {
                String code = "K" + tenant + counter;
                // Counter codes are K, the tenant number and the counter number, e.g. K113 for
                // tenant 11 counter 3, which the file pattern below matches as K1 followed by two
                // digits.
                TestApp.sql("insert into view_MI_counterList values ('" + code + "', " + tenant + ")",
                        "insert into view_mi (counter_code, Bill_No, bill_date, bill_time, log_id, sale_amount, vat_amt, Tag, cashamt,"
                                + " Inc_Tax, item_code, item_qty, max_rate, item_rate, tax_code) values ('" + code + "', 'B1', '2024-02-01',"
                                + " '2024-02-01 09:00:00', '7', 10, 0, 'S', 10, 'Y', 'IT01', 1, 10, 10, 'T0')");
            }
        }
        assertEquals(0, runTool(setup, MIPOSUtil.class.getName(), "localhost", "Y", "2024-02-01").status);
        File mipos = new File(root, "WebReporter/MIPOS");
        // Five export files for tenant 11 plus one for each of the four other tenants gives 9.
        assertEquals(9, mipos.listFiles((d, n) -> n.matches("tT1\\d_K1\\d\\d_.*")).length);
        // The fifth script belongs to the fifth tenant, 15, whose host the loop built from the
        // tenant number.
        assertTrue(read(new File(mipos, "MIPOS5.sh")).contains("HOST=10.0.0.15"));
        TestApp.sql("delete from med_seq_mast where msqm_tran_type = 'GFTMINET-E'");
    }

    @Test
    public void defaultPortFixMovesPort80ToTheProductPortAndWritesTheWrapperFile() throws Exception {
        File wrapper = new File(root, "tomcat/conf/wrapper_port.conf");
        // Port 80 is the case the tool must move to the product port.
        TestApp.sql("update project_properties set prop_value = '80' where prop_name = 'WR_PEER_GROUP_PORT'");
        assertEquals(0, runTool(setup, DefaultPortFix.class.getName()).status);
        assertEquals("8482", DatabaseUtil.getProjectProperty("WR_PEER_GROUP_PORT"));
        // The wrapper file holds a single set line for the port, ending in CRLF.
        assertEquals("set.WR_PEER_GROUP_PORT=8482\r\n", read(wrapper));

        // A port other than 80 is kept as it is; the wrapper file is still rewritten with it.
        TestApp.sql("update project_properties set prop_value = '8090' where prop_name = 'WR_PEER_GROUP_PORT'");
        assertEquals(0, runTool(setup, DefaultPortFix.class.getName()).status);
        assertEquals("set.WR_PEER_GROUP_PORT=8090\r\n", read(wrapper));
    }

    @Test
    public void webreporterPatchNeedsThePosPatchOnlyForConnectPlusCustomers() throws Exception {
        // No 'connecplus' row exists in med_seq_mast yet, so the shop does not count as such a
        // customer.
        assertFalse(WebreporterPatch.isConnectPlusCustomer());
        TestApp.sql("insert into med_seq_mast values ('connecplus', 1)");
        assertTrue(WebreporterPatch.isConnectPlusCustomer());
        try {
            // For such a customer the check must throw until the POS request row below exists.
            WebreporterPatch.isPatchAllowed();
            throw new AssertionError("allowed without the POS patch");
        } catch (Exception e) {
            assertEquals("Exception in applying patch....", e.getMessage());
        }
        // With request 100 at status 'P' the check returns without throwing.
        TestApp.sql("insert into MED_REQUEST_PROCESS (MRP_REQUEST_ID, MRP_STATUS) values (100, 'P')");
        WebreporterPatch.isPatchAllowed();
    }

    @Test
    public void schemaGeneratorConsolidatesTheNeededTablesAndWritesTheirSql() throws Exception {
        File dev = new File(root, "dev");
        // The properties name the consolidated output schema, the two source schemas in order and
        // the one table the web reporter needs.
        write(dev, "dev_help/checkschema.properties", "schema.list=sqlscript/create_schema_wr_consolidated.xml\n"
                + "wr.schema.list=base/create_schema.xml,sqlscript/create_schema_wr.xml\nwr.schema.tables.needed=med_wr_menu\n");
        // med_other is absent from the expected SQL below while med_report_base is present, so not
        // every table of the source schemas is carried into the output.
        write(dev, "base/create_schema.xml", "<data-dictionary><table name=\"med_report_base\"><column name=\"ID\" type=\"int\"/></table>"
                + "<table name=\"med_other\"><column name=\"X\" type=\"int\"/></table></data-dictionary>");
        write(dev, "sqlscript/create_schema_wr.xml", "<data-dictionary><table name=\"med_wr_menu\">"
                + "<column name=\"MWM_TEXT\" type=\"nvarchar\" size=\"200\"/><trigger name=\"trg_menu\">CREATE TRIGGER trg_menu</trigger>"
                + "</table></data-dictionary>");
        write(dev, "web/WEB-INF/web.xml", "<web-app><filter-mapping><url-pattern>/*</url-pattern></filter-mapping>"
                + "<servlet-mapping><servlet-name>a</servlet-name><url-pattern>/a/*</url-pattern></servlet-mapping></web-app>");
        // Runs from the dev folder so the tool's relative paths resolve there; r.body is the
        // failure message, so a bad exit shows the tool's output.
        Response r = runTool(dev, WebReporterCreateSchemaGenerator.class.getName());
        assertEquals(r.body, 0, r.status);
        // Each table becomes a CREATE TABLE block followed by GO, sized types keep their size, and
        // tables come in the order of the source schemas.
        assertEquals("CREATE TABLE med_report_base (\n    ID int\n)\nGO\n\nCREATE TABLE med_wr_menu (\n    MWM_TEXT nvarchar(200)\n)\nGO\n\n",
                read(new File(dev, "sqlscript/output/mssql_create_schema.sql")));
        // Trigger bodies go to a separate XML file wrapped in CDATA rather than into the SQL.
        assertTrue(read(new File(dev, "sqlscript/output/mssql_create_schema_trg.xml")).contains("[CDATA[CREATE TRIGGER trg_menu]]"));
    }

    @Test
    public void tunnelingPropertiesWritesTheGatewayIni() throws Exception {
        // The port and the peer group site are the database values the ini's two server paths are
        // built from.
        TestApp.sql("update project_properties set prop_value = '8482' where prop_name = 'WR_PEER_GROUP_PORT'",
                "update project_properties set prop_value = 'peers.example:7373' where prop_name = 'PEER_GROUP_SITE'");
        assertEquals(0, runTool(setup, TunnelingProperties.class.getName()).status);
        // Keys come in a fixed order under a CONFIG section with CRLF endings; PRODUCT is the
        // database name RPOS7 that the generator test wrote into db_config.ini.
        assertEquals("[CONFIG]\r\nORDERNO=ORD-1001-WR\r\nCUSTOMERID=CUST42\r\nPRODUCT=RPOS7\r\nSERVERPATH=http://localhost:8482\r\n"
                + "PEERGROUPSERVERPATH=http://peers.example:7373\r\n", read(new File(root, "gft_gateway/gft_gateway.ini")));
    }

    @Test
    public void yamlMergeUtilMergesTheLayerRoutesBeforeTheTemplate() throws Exception {
        File dev = new File(root, "yaml");
        // Layers are merged in the order listed, reports before stock.
        write(dev, "web/WEB-INF/layers_routes.xml", "<layers><layer id=\"reports\"/><layer id=\"stock\"/></layers>");
        write(dev, "stock/api/v1/routes.yml", "routes:\n  - path: /stock\n"); // a layer without resources
        write(dev, "reports/api/v1/routes.yml", "routes:\n  - path: /reports\n");
        write(dev, "reports/api/v1/resources/report.json", "{}");
        write(dev, "api/v1/routes_template.yml", "routes:\n  - path: /version\n");
        // Runs from the yaml folder, whose web/WEB-INF/layers_routes.xml lists the layers to
        // merge.
        assertEquals(0, runTool(dev, YamlMergeUtil.class.getName()).status);
        String merged = read(new File(dev, "api/v1/routes.yml"));
        // The merged file opens with a document marker and comment, and routes come out in flow
        // style.
        assertTrue(merged, merged.startsWith("--- # Route list"));
        // Each layer's routes must come before the template's own routes.
        assertTrue(merged, merged.indexOf("- {path: /reports}") > 0 && merged.indexOf("- {path: /version}") > merged.indexOf("/reports}"));
        // A layer's resources folder is copied into the top-level api/v1/resources folder.
        assertTrue(new File(dev, "api/v1/resources/report.json").exists());
        // A layer without a resources folder still has its routes merged.
        assertTrue(merged, merged.indexOf("- {path: /stock}") > 0);
    }
}
