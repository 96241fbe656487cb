/* STAND-IN: for the vendor's database patch tool (com.rennero.raymedi.common.util).
 * loadDataDictionary reads an XML data dictionary; createTable creates one of its tables
 * on the connection, or adds the columns an existing table lacks. The dictionary:
 *   <data-dictionary>
 *     <table name="T">
 *       <column name="C" type="varchar" size="50" scale="" nullable="false"
 *               primary-key="true" default="'x'"/>
 *       <trigger name="TRG" db="mssql">CREATE TRIGGER ...</trigger>
 *     </table>
 *   </data-dictionary>
 * Column types: varchar, nvarchar, char, int, bigint, smallint, decimal, float, datetime,
 * date, text, bit, blob; written in the dialect of the database (mssql, mysql, oracle,
 * db2, h2). The same dictionary feeds CreateSchemaGenerator. */
package com.rennero.raymedi.common.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PatchDBUtil {

    private static final Logger logger = Logger.getLogger("PatchDBUtil.class");

    static final String[] TYPES = {"varchar", "nvarchar", "char", "int", "bigint", "smallint", "decimal", "float",
            "datetime", "date", "text", "bit", "blob"};

    private final String adapter;
    private final Map<String, Element> tables = new LinkedHashMap<String, Element>();

    public PatchDBUtil(String adapter) {
        this.adapter = adapter;
    }

    public void loadDataDictionary(String xmlFile) throws Exception {
        Document doc = parse(new File(xmlFile));
        NodeList list = doc.getElementsByTagName("table");
        for (int i = 0; i < list.getLength(); i++) {
            Element table = (Element) list.item(i);
            tables.put(table.getAttribute("name").toLowerCase(), table);
        }
        logger.log(Level.INFO, "[" + adapter + "] data dictionary " + xmlFile + " loaded : " + tables.size() + " table(s)");
    }

    public void createTable(Connection conn, String tableName) throws Exception {
        Element table = tables.get(tableName.toLowerCase());
        if (table == null) {
            throw new Exception("Table " + tableName + " is not in the data dictionary");
        }
        String dbType = dbTypeOf(conn);
        Set<String> existing = existingColumns(conn, table.getAttribute("name"));
        Statement st = conn.createStatement();
        try {
            if (existing == null) {
                st.executeUpdate(createTableSql(table, dbType));
                logger.log(Level.INFO, "[" + adapter + "] table " + tableName + " created");
            } else {
                for (Element column : columns(table)) {
                    if (!existing.contains(column.getAttribute("name").toLowerCase())) {
                        st.executeUpdate("ALTER TABLE " + table.getAttribute("name") + " ADD " + columnSql(column, dbType, true));
                        logger.log(Level.INFO, "[" + adapter + "] column " + column.getAttribute("name") + " added to " + tableName);
                    }
                }
            }
        } finally {
            st.close();
        }
    }

    private static Set<String> existingColumns(Connection conn, String tableName) throws Exception {
        DatabaseMetaData md = conn.getMetaData();
        Set<String> cols = null;
        ResultSet rs = md.getColumns(null, null, null, null);
        try {
            while (rs.next()) {
                if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    if (cols == null) {
                        cols = new HashSet<String>();
                    }
                    cols.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
            }
        } finally {
            rs.close();
        }
        return cols;
    }

    static String dbTypeOf(Connection conn) throws Exception {
        String product = conn.getMetaData().getDatabaseProductName().toLowerCase();
        if (product.contains("h2")) {
            return "h2";
        } else if (product.contains("mysql")) {
            return "mysql";
        } else if (product.contains("oracle")) {
            return "oracle";
        } else if (product.contains("db2")) {
            return "db2";
        }
        return "mssql";
    }

    static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(file);
    }

    static List<Element> columns(Element table) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = table.getElementsByTagName("column");
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    static String createTableSql(Element table, String dbType) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getAttribute("name")).append(" (");
        List<String> keys = new ArrayList<String>();
        List<Element> cols = columns(table);
        for (int i = 0; i < cols.size(); i++) {
            Element column = cols.get(i);
            sql.append(i == 0 ? "\n    " : ",\n    ").append(columnSql(column, dbType, false));
            if ("true".equalsIgnoreCase(column.getAttribute("primary-key"))) {
                keys.add(column.getAttribute("name"));
            }
        }
        if (!keys.isEmpty()) {
            sql.append(",\n    PRIMARY KEY (");
            for (int i = 0; i < keys.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(keys.get(i));
            }
            sql.append(")");
        }
        return sql.append("\n)").toString();
    }

    static String columnSql(Element column, String dbType, boolean adding) {
        StringBuilder sql = new StringBuilder(column.getAttribute("name")).append(' ')
                .append(sqlType(column.getAttribute("type"), column.getAttribute("size"), column.getAttribute("scale"), dbType));
        String def = column.getAttribute("default");
        if (def.length() > 0) {
            sql.append(" DEFAULT ").append(def);
        }
        boolean notNull = "false".equalsIgnoreCase(column.getAttribute("nullable"))
                || "true".equalsIgnoreCase(column.getAttribute("primary-key"));
        if (notNull && (!adding || def.length() > 0)) {
            sql.append(" NOT NULL");
        }
        return sql.toString();
    }

    static String sqlType(String type, String size, String scale, String dbType) {
        String t = type.toLowerCase();
        String len = size.length() > 0 ? "(" + size + ")" : "";
        String prec = size.length() > 0 ? "(" + size + (scale.length() > 0 ? "," + scale : "") + ")" : "";
        boolean oracle = "oracle".equals(dbType);
        if ("varchar".equals(t)) {
            return (oracle ? "varchar2" : "varchar") + len;
        } else if ("nvarchar".equals(t)) {
            return (oracle ? "nvarchar2" : "mssql".equals(dbType) ? "nvarchar" : "varchar") + len;
        } else if ("char".equals(t)) {
            return "char" + len;
        } else if ("int".equals(t)) {
            return oracle ? "number(10)" : "db2".equals(dbType) ? "integer" : "int";
        } else if ("bigint".equals(t)) {
            return oracle ? "number(19)" : "bigint";
        } else if ("smallint".equals(t)) {
            return oracle ? "number(5)" : "smallint";
        } else if ("decimal".equals(t)) {
            return (oracle ? "number" : "decimal") + prec;
        } else if ("float".equals(t)) {
            return oracle ? "binary_double" : "mssql".equals(dbType) ? "float" : "double precision";
        } else if ("datetime".equals(t)) {
            return "mssql".equals(dbType) || "mysql".equals(dbType) ? "datetime" : "timestamp";
        } else if ("date".equals(t)) {
            return "date";
        } else if ("text".equals(t)) {
            return "mssql".equals(dbType) ? "varchar(max)" : "mysql".equals(dbType) ? "longtext" : "clob";
        } else if ("bit".equals(t)) {
            return "mssql".equals(dbType) ? "bit" : "mysql".equals(dbType) ? "tinyint(1)" : "h2".equals(dbType) ? "boolean"
                    : oracle ? "number(1)" : "smallint";
        } else if ("blob".equals(t)) {
            return "mssql".equals(dbType) ? "varbinary(max)" : "mysql".equals(dbType) ? "longblob" : "blob";
        }
        throw new IllegalArgumentException("Unknown column type : " + type);
    }
}
