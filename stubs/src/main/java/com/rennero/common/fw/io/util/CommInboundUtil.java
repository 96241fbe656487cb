/*
 * STAND-IN: the NetTrade communication framework's CommInboundUtil (vendor library that cannot
 * be had): imports a received transaction file into the table it names. Each row is first
 * handed to the custom process class the file names (its public fields con, rowData and
 * metaData are filled, then each named public method is called); $(KEY) in the table name is
 * replaced from metaData. The whole file is one database transaction; an empty value is NULL.
 * CSV file: "#table=<table>", "#class=<class>", "#process=<method>[,<method>...]" lines (other
 *   "#key=value" lines are ignored), then the column names, then the rows (comma separated).
 * XML file: <transaction table=".." class=".." process=".."><row COL="value" .../>...</transaction>
 */
package com.rennero.common.fw.io.util;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class CommInboundUtil {

    private static final Logger logger = Logger.getLogger("CommInboundUtil.class");
    private static final Pattern KEY = Pattern.compile("\\$\\(([A-Za-z0-9_]+)\\)");

    @SuppressWarnings("unchecked")
    public static void doProcessInboundFile(Connection con, String fileName, String fileType, String recvId,
            HashMap<String, Object> paramObject) throws Exception {
        Map<String, String> head = new HashMap<String, String>();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if ("xml".equalsIgnoreCase(fileType)) {
            readXml(fileName, head, rows);
        } else if ("csv".equalsIgnoreCase(fileType)) {
            readCsv(fileName, head, rows);
        } else {
            throw new Exception("Unknown inbound file type : " + fileType);
        }
        HashMap<String, String> metaData = (HashMap<String, String>) paramObject.get("metaData");
        if (metaData == null) {
            metaData = new HashMap<String, String>();
            paramObject.put("metaData", metaData);
        }
        String table = head.get("table");
        String[] methods = head.get("process") == null ? new String[0] : head.get("process").split(",");
        Object process = null;
        if (head.get("class") != null) {
            process = Class.forName(head.get("class").trim()).newInstance();
        } else if (methods.length > 0) {
            throw new Exception("The file names process methods but no class : " + fileName);
        }
        boolean autoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        try {
            for (Map<String, String> row : rows) {
                if (process != null) {
                    setField(process, "con", con);
                    setField(process, "rowData", new HashMap<String, String>(row));
                    setField(process, "metaData", metaData);
                    for (String method : methods) {
                        if (!method.trim().isEmpty()) {
                            invoke(process, method.trim());
                        }
                    }
                }
                if (table != null && !table.trim().isEmpty()) {
                    insert(con, replaceKeys(table.trim(), metaData), row);
                }
            }
            con.commit();
        } catch (Exception e) {
            con.rollback();
            throw e;
        } finally {
            con.setAutoCommit(autoCommit);
        }
        logger.log(Level.INFO, "Imported " + rows.size() + " row(s) of " + recvId + " (" + new File(fileName).getName() + ") into " + table);
    }

    private static void readCsv(String fileName, Map<String, String> head, List<Map<String, String>> rows) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            while (true) {
                reader.mark(65536);
                String line = reader.readLine();
                if (line == null || !line.startsWith("#")) {
                    reader.reset();
                    break;
                }
                int eq = line.indexOf('=');
                if (eq > 1) {
                    head.put(line.substring(1, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
                }
            }
            CSVReader csv = new CSVReader(reader);
            String[] columns = csv.readNext();
            String[] values;
            while (columns != null && (values = csv.readNext()) != null) {
                if (values.length == 1 && values[0].trim().isEmpty()) {
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i].trim(), i < values.length ? values[i] : null);
                }
                rows.add(row);
            }
        }
    }

    private static void readXml(String fileName, Map<String, String> head, List<Map<String, String>> rows) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
        for (String key : new String[] {"table", "class", "process"}) {
            if (root.hasAttribute(key)) {
                head.put(key, root.getAttribute(key));
            }
        }
        NodeList list = root.getElementsByTagName("row");
        for (int i = 0; i < list.getLength(); i++) {
            NamedNodeMap attrs = list.item(i).getAttributes();
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int j = 0; j < attrs.getLength(); j++) {
                row.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
            }
            rows.add(row);
        }
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        try {
            target.getClass().getField(name).set(target, value);
        } catch (NoSuchFieldException e) {
            // the class does not take this value
        }
    }

    private static void invoke(Object target, String method) throws Exception {
        try {
            target.getClass().getMethod(method).invoke(target);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new Exception(cause);
        }
    }

    private static void insert(Connection con, String table, Map<String, String> row) throws Exception {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String col : row.keySet()) {
            cols.append(cols.length() == 0 ? "" : ",").append(col);
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        try (PreparedStatement ps = con.prepareStatement("insert into " + table + " (" + cols + ") values (" + marks + ")")) {
            int i = 1;
            for (String value : row.values()) {
                if (value == null || value.isEmpty()) {
                    ps.setNull(i++, Types.VARCHAR);
                } else {
                    ps.setString(i++, value);
                }
            }
            ps.executeUpdate();
        }
    }

    private static String replaceKeys(String text, Map<String, String> values) {
        Matcher m = KEY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
