/*
 * Runs two build and installer tools on files written into a fresh temporary directory and checks
 * what they write. DbconfigGenerator reads db_config.ini and fills the ##KEY## placeholders of its
 * templates, writing the results outside the setup directory. NTCreateSchemaGenerator reads
 * neutral procedure and function XML, writes create, drop and metadata scripts for each database,
 * and refuses with exit status 1 when web.xml maps a servlet that no filter covers. Both tests
 * write under the same root, in separate subtrees.
 */
package com.rennero.nettrade.util;

import static com.rennero.testsupport.TestApp.runTool;
import static com.rennero.testsupport.TestApp.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.testsupport.TestApp;
import com.rennero.testsupport.TestApp.Response;

/** NetTrade's installer and build tools. */
public class NetTradeToolsTest {

    /**
     * Temporary directory made once for the class; tests write into it and never clean it up.
     */
    private static File root;

    @BeforeClass
    public static void setUp() throws Exception {
        root = Files.createTempDirectory("nettrade").toFile();
        TestApp.configure();
    }

    /**
     * Reads a whole file as UTF-8 text, relative to the given directory.
     */
    private static String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void dbconfigGeneratorTakesTheCsKeysWhenCsIsEnabled() throws Exception {
        File setup = new File(root, "NetTrade/setup");
        // With cs.enable=true, the NetTrade.xml context gets cs.Database_Name (CSDB) while
        // server.xml and quartz.properties keep Database_Name (RPOS7), as the asserts check.
        write(setup, "db_config.ini", "cs.enable=true\nDatabase_Name=RPOS7\ncs.Database_Name=CSDB\nPortNo=1433\n");
        write(setup, "quartz.properties", "db=##Database_Name##");
        write(root, "tomcat/conf/server.xml.template", "<Server port=\"##PortNo##\" db=\"##Database_Name##\"/>");
        // ERP_ADAPTER_DIR is not in the ini, yet the result holds RenneRoERPAdapter, so that key
        // gets its value elsewhere.
        write(root, "NetTrade/package/tomcat/conf/Catalina/localhost/NetTrade.xml.template", "<Context adapter=\"##ERP_ADAPTER_DIR##\" db=\"##Database_Name##\"/>");

        // Given only the setup directory, the tool writes server.xml, NetTrade.xml and
        // quartz.properties under root, two levels above it.
        new DbconfigGenerator().dbconfigProcess(setup.getPath());

        assertEquals("<Server port=\"1433\" db=\"RPOS7\"/>", read(root, "tomcat/conf/server.xml"));
        assertEquals("<Context adapter=\"RenneRoERPAdapter\" db=\"CSDB\"/>", read(root, "tomcat/conf/Catalina/localhost/NetTrade.xml"));
        assertEquals("db=RPOS7", read(root, "NetTrade/web/WEB-INF/conf/quartz.properties"));
        // The batch file sets each key in a quoted set command ending in CRLF.
        assertTrue(read(setup, "dbconfig.bat").contains("set \"cs.Database_Name=CSDB\"\r\n"));
    }

    @Test
    public void schemaGeneratorWritesProceduresAndFunctionsForEachDatabaseAndChecksWebXml() throws Exception {
        File dev = new File(root, "dev");
        write(dev, "dev_help/checkschema.properties", "");
        // The procedure has an mssql-only body and a default body; its second parameter is an out
        // parameter.
        write(dev, "web/common_web/sqlscript/create_common_procedure.xml", "<procedures><procedure name=\"sp_next\">"
                + "<param name=\"t\" type=\"varchar\" size=\"50\"/><param name=\"n\" type=\"bigint\" direction=\"out\"/>"
                + "<body db=\"mssql\">SET @n = 1</body><body>SET n = 1;</body></procedure></procedures>");
        write(dev, "web/common_web/sqlscript/create_common_function.xml", "<functions><function name=\"fn_id\" returns=\"int\">"
                + "<param name=\"v\" type=\"int\"/><body>RETURN v;</body></function></functions>");
        write(dev, "web/WEB-INF/web.xml", "<web-app><filter-mapping><url-pattern>/req/*</url-pattern></filter-mapping>"
                + "<servlet-mapping><servlet-name>api</servlet-name><url-pattern>/api/*</url-pattern></servlet-mapping></web-app>");

        Response r = runTool(dev, NTCreateSchemaGenerator.class.getName());
        // Exit status 1 carries the unfiltered mapping in the output; the body is the failure
        // message.
        assertEquals(r.body, 1, r.status);
        assertTrue(r.body, r.body.contains("servlet mappings without a filter: [api /api/*]"));
        // Turning the check off with the system property gives exit status 0, and the scripts read
        // below are written.
        assertEquals(0, runTool(dev, "-Dcheck.web.xml.security=false", NTCreateSchemaGenerator.class.getName()).status);

        String out = "sqlscript/output/";
        // For mssql the tool takes the mssql body, prefixes parameters with @, puts the size in
        // brackets and writes out as OUTPUT.
        assertTrue(read(dev, out + "mssql_create_common_procedure.xml").contains("[CDATA[CREATE PROCEDURE sp_next @t varchar(50), @n bigint OUTPUT AS\nBEGIN\nSET @n = 1\nEND]]"));
        assertTrue(read(dev, out + "mysql_drop_common_procedure.xml").contains("[CDATA[DROP PROCEDURE sp_next]]"));
        // Metadata numbers parameters from 1, so n is index 2.
        assertTrue(read(dev, out + "oracle_common_procedure_mdata.xml").contains("<param index=\"2\" name=\"n\" type=\"bigint\" direction=\"out\"/>"));
        // For db2, int becomes integer and the default body is wrapped in BEGIN ATOMIC.
        assertTrue(read(dev, out + "db2_create_common_function.xml").contains("[CDATA[CREATE FUNCTION fn_id(v integer) RETURNS integer\nLANGUAGE SQL\nBEGIN ATOMIC\nRETURN v;\nEND]]"));
    }
}
