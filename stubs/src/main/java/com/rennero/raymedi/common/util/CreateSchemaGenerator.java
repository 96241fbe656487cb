/* STAND-IN: for the vendor's schema generator (com.rennero.raymedi.common.util), the
 * build-time tool that turns the XML schema, procedure and function definitions into
 * the SQL of each database type (mssql, mysql, oracle, db2) and checks them.
 * - importItem(schemaXml, db): CREATE TABLE statements of the data dictionary (format in
 *   PatchDBUtil) to the out file, the tables' <trigger> elements to the trigger file.
 * - createProcedure(xml, db, metadataFile) / createFunction(xml, db): from
 *     <procedures><procedure name="P">
 *         <param name="a" type="varchar" size="20" direction="in|out"/>
 *         <body db="mssql">...</body><body>(any database)</body>
 *     </procedure></procedures>
 *   (<functions><function name="F" returns="int">... alike) the CREATE statements to the
 *   out file, the DROP statements to the second file, and for procedures the parameter
 *   metadata (<sp-metadata db=".."><procedure name=".."><param index="1" name=".."
 *   type=".." direction=".."/></procedure></sp-metadata>) to the metadata file.
 * - Files ending in .xml hold <statements><statement name=".."><![CDATA[..]]></statement>;
 *   other files plain SQL ("GO" after each statement for mssql, ";" otherwise).
 * - closeFile("schema") closes the out and trigger files, closeFile("xml") out and second.
 * - parseDOMSchemaXml checks the data dictionary; checkWebXmlSecurity checks that every
 *   servlet mapping of a web.xml passes through a filter (skipped when the system property
 *   check.web.xml.security is false). Both throw an Exception listing what is wrong. */
package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CreateSchemaGenerator {

    private static final Logger logger = Logger.getLogger("CreateSchemaGenerator.class");

    private Out out;
    private Out secondOut;
    private Out triggerOut;

    /** Reads the tool's properties file (it must exist; the generator reads no key of it). */
    public CreateSchemaGenerator(String propertiesFile) throws Exception {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(propertiesFile);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public void setOut(String file) throws Exception {
        out = new Out(file);
    }

    public void setSecondOut(String file) throws Exception {
        secondOut = new Out(file);
    }

    public void setTriggerOut(String file) throws Exception {
        triggerOut = new Out(file);
    }

    public void importItem(String schemaXml, String dbType) throws Exception {
        Document doc = PatchDBUtil.parse(new File(schemaXml));
        NodeList tables = doc.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            Element table = (Element) tables.item(i);
            out.write(table.getAttribute("name"), PatchDBUtil.createTableSql(table, dbType), dbType);
            NodeList triggers = table.getElementsByTagName("trigger");
            for (int j = 0; j < triggers.getLength(); j++) {
                Element trigger = (Element) triggers.item(j);
                if (forDb(trigger, dbType) && triggerOut != null) {
                    triggerOut.write(trigger.getAttribute("name"), trigger.getTextContent().trim(), dbType);
                }
            }
        }
        logger.log(Level.INFO, tables.getLength() + " table(s) of " + schemaXml + " written for " + dbType);
    }

    public void createProcedure(String xml, String dbType, String metadataFile) throws Exception {
        Out metadata = new Out(metadataFile, "<sp-metadata db=\"" + dbType + "\">", "</sp-metadata>");
        try {
            for (Element proc : routines(xml, "procedure")) {
                String body = bodyFor(proc, dbType);
                if (body == null) {
                    continue;
                }
                String name = proc.getAttribute("name");
                out.write(name, routineSql(proc, dbType, body, false), dbType);
                secondOut.write(name, "DROP PROCEDURE " + name, dbType);
                StringBuilder md = new StringBuilder("<procedure name=\"").append(name).append("\">");
                List<Element> params = params(proc);
                for (int i = 0; i < params.size(); i++) {
                    Element p = params.get(i);
                    md.append("\n    <param index=\"").append(i + 1).append("\" name=\"").append(p.getAttribute("name"))
                            .append("\" type=\"").append(p.getAttribute("type")).append("\" direction=\"")
                            .append(direction(p)).append("\"/>");
                }
                metadata.raw(md.append("\n</procedure>").toString());
            }
        } finally {
            metadata.close();
        }
    }

    public void createFunction(String xml, String dbType) throws Exception {
        for (Element func : routines(xml, "function")) {
            String body = bodyFor(func, dbType);
            if (body != null) {
                String name = func.getAttribute("name");
                out.write(name, routineSql(func, dbType, body, true), dbType);
                secondOut.write(name, "DROP FUNCTION " + name, dbType);
            }
        }
    }

    public void closeFile(String kind) throws Exception {
        List<Out> files = "schema".equalsIgnoreCase(kind) ? Arrays.asList(out, triggerOut) : Arrays.asList(out, secondOut);
        for (Out file : files) {
            if (file != null) {
                file.close();
            }
        }
    }

    public void parseDOMSchemaXml(String schemaXml) throws Exception {
        Document doc = PatchDBUtil.parse(new File(schemaXml));
        List<String> problems = new ArrayList<String>();
        Set<String> tableNames = new HashSet<String>();
        Set<String> types = new HashSet<String>(Arrays.asList(PatchDBUtil.TYPES));
        NodeList tables = doc.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            Element table = (Element) tables.item(i);
            String name = table.getAttribute("name");
            if (name.length() == 0) {
                problems.add("table " + (i + 1) + " has no name");
            } else if (!tableNames.add(name.toLowerCase())) {
                problems.add("table " + name + " is defined twice");
            }
            List<Element> columns = PatchDBUtil.columns(table);
            if (columns.isEmpty()) {
                problems.add("table " + name + " has no columns");
            }
            Set<String> columnNames = new HashSet<String>();
            for (Element column : columns) {
                String col = name + "." + column.getAttribute("name");
                String type = column.getAttribute("type").toLowerCase();
                if (column.getAttribute("name").length() == 0) {
                    problems.add("a column of " + name + " has no name");
                } else if (!columnNames.add(column.getAttribute("name").toLowerCase())) {
                    problems.add("column " + col + " is defined twice");
                }
                if (!types.contains(type)) {
                    problems.add("column " + col + " has unknown type '" + column.getAttribute("type") + "'");
                } else if (type.endsWith("char") && column.getAttribute("size").length() == 0) {
                    problems.add("column " + col + " has no size");
                }
            }
        }
        if (!problems.isEmpty()) {
            throw new Exception("Schema " + schemaXml + " is not valid: " + problems);
        }
        System.out.println("Schema " + schemaXml + " verified: " + tableNames.size() + " table(s)");
    }

    public void checkWebXmlSecurity(String webXml) throws Exception {
        if ("false".equalsIgnoreCase(System.getProperty("check.web.xml.security"))) {
            logger.log(Level.INFO, "web.xml security check switched off");
            return;
        }
        Document doc = PatchDBUtil.parse(new File(webXml));
        List<String> filterPatterns = new ArrayList<String>();
        Set<String> filterServlets = new HashSet<String>();
        NodeList filterMappings = doc.getElementsByTagName("filter-mapping");
        for (int i = 0; i < filterMappings.getLength(); i++) {
            Element fm = (Element) filterMappings.item(i);
            filterPatterns.addAll(texts(fm, "url-pattern"));
            filterServlets.addAll(texts(fm, "servlet-name"));
        }
        List<String> unprotected = new ArrayList<String>();
        NodeList servletMappings = doc.getElementsByTagName("servlet-mapping");
        for (int i = 0; i < servletMappings.getLength(); i++) {
            Element sm = (Element) servletMappings.item(i);
            List<String> names = texts(sm, "servlet-name");
            if (!names.isEmpty() && filterServlets.contains(names.get(0))) {
                continue;
            }
            for (String pattern : texts(sm, "url-pattern")) {
                if (!covered(pattern, filterPatterns)) {
                    unprotected.add((names.isEmpty() ? "" : names.get(0)) + " " + pattern);
                }
            }
        }
        if (!unprotected.isEmpty()) {
            throw new Exception("web.xml " + webXml + ": servlet mappings without a filter: " + unprotected);
        }
        System.out.println("web.xml " + webXml + " security check passed");
    }

    private static boolean covered(String pattern, List<String> filterPatterns) {
        for (String fp : filterPatterns) {
            if (fp.equals("/*") || fp.equals(pattern)) {
                return true;
            }
            if (fp.endsWith("/*") && (pattern + "/").startsWith(fp.substring(0, fp.length() - 1))) {
                return true;
            }
            if (fp.startsWith("*.") && pattern.endsWith(fp.substring(1))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> texts(Element parent, String tag) {
        List<String> list = new ArrayList<String>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add(nodes.item(i).getTextContent().trim());
        }
        return list;
    }

    private static List<Element> routines(String xml, String tag) throws Exception {
        Document doc = PatchDBUtil.parse(new File(xml));
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = doc.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static List<Element> params(Element routine) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = routine.getElementsByTagName("param");
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static boolean forDb(Element e, String dbType) {
        return e.getAttribute("db").length() == 0 || e.getAttribute("db").equalsIgnoreCase(dbType);
    }

    private static String bodyFor(Element routine, String dbType) {
        String any = null;
        NodeList bodies = routine.getElementsByTagName("body");
        for (int i = 0; i < bodies.getLength(); i++) {
            Element body = (Element) bodies.item(i);
            if (body.getAttribute("db").equalsIgnoreCase(dbType)) {
                return body.getTextContent().trim();
            } else if (body.getAttribute("db").length() == 0) {
                any = body.getTextContent().trim();
            }
        }
        return any;
    }

    private static String direction(Element param) {
        String d = param.getAttribute("direction").toLowerCase();
        return d.length() == 0 ? "in" : d;
    }

    private static String routineSql(Element routine, String dbType, String body, boolean function) {
        String name = routine.getAttribute("name");
        boolean mssql = "mssql".equals(dbType);
        boolean oracle = "oracle".equals(dbType);
        StringBuilder sql = new StringBuilder(oracle ? "CREATE OR REPLACE " : "CREATE ")
                .append(function ? "FUNCTION " : "PROCEDURE ").append(name);
        List<Element> params = params(routine);
        sql.append(mssql && !function ? " " : "(");
        for (int i = 0; i < params.size(); i++) {
            Element p = params.get(i);
            String type = PatchDBUtil.sqlType(p.getAttribute("type"), p.getAttribute("size"), p.getAttribute("scale"), dbType);
            if (oracle) {
                type = type.replaceAll("\\(.*\\)", "");
            }
            String dir = direction(p);
            sql.append(i == 0 ? "" : ", ");
            if (mssql) {
                sql.append('@').append(p.getAttribute("name")).append(' ').append(type).append("out".equals(dir) || "inout".equals(dir) ? " OUTPUT" : "");
            } else if (oracle) {
                sql.append(p.getAttribute("name")).append(function ? " IN " : " " + ("inout".equals(dir) ? "IN OUT" : dir.toUpperCase()) + " ").append(type);
            } else {
                sql.append(function ? "" : dir.toUpperCase() + " ").append(p.getAttribute("name")).append(' ').append(type);
            }
        }
        sql.append(mssql && !function ? "" : ")");
        if (function) {
            String returns = PatchDBUtil.sqlType(routine.getAttribute("returns"), routine.getAttribute("returns-size"), "", dbType);
            if (oracle) {
                returns = returns.replaceAll("\\(.*\\)", "");
            }
            sql.append(oracle ? " RETURN " : " RETURNS ").append(returns);
            if ("mysql".equals(dbType)) {
                sql.append(" DETERMINISTIC");
            }
        }
        if (mssql || oracle) {
            sql.append(" AS");
        }
        if ("db2".equals(dbType)) {
            sql.append("\nLANGUAGE SQL");
        }
        sql.append("\nBEGIN").append(function && "db2".equals(dbType) ? " ATOMIC" : "").append('\n').append(body).append("\nEND");
        return oracle ? sql.append(';').toString() : sql.toString();
    }

    /** One output file: an XML statement list when its name ends in .xml, else plain SQL. */
    private static class Out {
        private final Writer writer;
        private final boolean xml;
        private final String end;
        private boolean closed;

        Out(String file) throws Exception {
            this(file, "<statements>", "</statements>");
        }

        Out(String file, String start, String end) throws Exception {
            File f = new File(file);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            writer = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            xml = file.toLowerCase().endsWith(".xml");
            this.end = end;
            if (xml) {
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + start + "\n");
            }
        }

        void write(String name, String sql, String dbType) throws Exception {
            if (xml) {
                writer.write("<statement name=\"" + name + "\"><![CDATA[" + sql.replace("]]>", "]]]]><![CDATA[>") + "]]></statement>\n");
            } else {
                writer.write(sql + ("mssql".equals(dbType) ? "\nGO\n\n" : ";\n\n"));
            }
        }

        void raw(String text) throws Exception {
            writer.write(text + "\n");
        }

        void close() throws Exception {
            if (closed) {
                return;
            }
            closed = true;
            if (xml) {
                writer.write(end + "\n");
            }
            writer.close();
        }
    }
}
