-- STAND-IN: the SQL Server stand-in for H2 (MODE=MSSQLServer). It adds the SQL Server
-- catalog views, built-in functions and stored procedures that the product's SQL uses and
-- H2 lacks. Run by the JDBC URL's INIT (RUNSCRIPT FROM 'classpath:/sqlserver-standin.sql')
-- on every connection, so every statement here is idempotent. Every SQL Server database the
-- code names (RPOS7, nettrade, raymedi, master, ...) is the one schema dbo.
-- Procedures are H2 Java aliases; an OUT parameter is served by returning a result set whose
-- column N is parameter N (H2's CallableStatement.getXxx(N) reads column N of that result).

-- @@DBTS / rowversion: columns of type rowversion (TS) take their value from this sequence
-- (DEFAULT ... ON UPDATE NEXT VALUE FOR dbo.rowversion_seq in schema.sql).
CREATE SEQUENCE IF NOT EXISTS dbo.rowversion_seq START WITH 1;

-- sys.objects: the objects (tables, views, routines) of the database.
CREATE SCHEMA IF NOT EXISTS sys;
CREATE VIEW IF NOT EXISTS sys.objects AS
    SELECT TABLE_NAME AS name, CASE WHEN TABLE_TYPE = 'VIEW' THEN 'V' ELSE 'U' END AS type
    FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA')
    UNION ALL
    SELECT ROUTINE_NAME, CASE WHEN ROUTINE_TYPE = 'PROCEDURE' THEN 'P' ELSE 'FN' END
    FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA NOT IN ('INFORMATION_SCHEMA');

-- <db>.dbo.sysobjects (name, xtype): the tables and views of the database.
CREATE VIEW IF NOT EXISTS dbo.sysobjects AS
    SELECT TABLE_NAME AS name, CASE WHEN TABLE_TYPE = 'VIEW' THEN 'V' ELSE 'U' END AS xtype
    FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA');

-- master..sysdatabases (name): the databases of the server; the stand-in has one.
CREATE VIEW IF NOT EXISTS dbo.sysdatabases AS
    SELECT CATALOG_NAME AS name FROM INFORMATION_SCHEMA.INFORMATION_SCHEMA_CATALOG_NAME;

-- MIN_ACTIVE_ROWVERSION(): the lowest rowversion not yet committed, i.e. the next value of
-- the rowversion sequence.
CREATE ALIAS IF NOT EXISTS MIN_ACTIVE_ROWVERSION AS $$
import java.sql.*;
@CODE
long minActiveRowversion(Connection conn) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement("SELECT BASE_VALUE FROM INFORMATION_SCHEMA.SEQUENCES "
            + "WHERE UPPER(SEQUENCE_SCHEMA) = 'DBO' AND UPPER(SEQUENCE_NAME) = 'ROWVERSION_SEQ'");
         ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getLong(1) : 1L;
    }
}
$$;

-- mapping_update_item(item code, HSN code, GST rate): writes the catalogue's HSN code and GST
-- rate into the local product master (promas) for the item. The caller sends 999 as the rate
-- when the GST is not to be updated; a missing HSN code ("null") leaves the HSN as it is.
CREATE ALIAS IF NOT EXISTS mapping_update_item AS $$
import java.sql.*;
@CODE
int mappingUpdateItem(Connection conn, String itemCode, String hsnCode, double gstRate) throws SQLException {
    boolean setHsn = hsnCode != null && !"null".equalsIgnoreCase(hsnCode.trim());
    boolean setGst = gstRate != 999;
    if (!setHsn && !setGst) {
        return 0;
    }
    StringBuilder sql = new StringBuilder("UPDATE promas SET ");
    if (setHsn) {
        sql.append("HSN_CODE = ?");
    }
    if (setGst) {
        sql.append(setHsn ? ", " : "").append("GST_RATE = ?");
    }
    sql.append(" WHERE pcode = ?");
    try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
        int i = 1;
        if (setHsn) {
            ps.setString(i++, hsnCode.trim());
        }
        if (setGst) {
            ps.setBigDecimal(i++, java.math.BigDecimal.valueOf(gstRate));
        }
        ps.setString(i, itemCode);
        return ps.executeUpdate();
    }
}
$$;

-- SB_CATALOG_PRODUCT(version, OUT result): applies a downloaded catalogue version to the
-- products: maps local products (promas) to catalogue items of the same name, marks the
-- mapped items whose catalogue entry changed in this version as not yet synced, and records
-- the version in CATALOG_VER_HISTORY unless the download already did. OUT (column 2) is '0'
-- on success, else the error.
CREATE ALIAS IF NOT EXISTS SB_CATALOG_PRODUCT AS $$
import java.sql.*;
@CODE
ResultSet sbCatalogProduct(Connection conn, String versionNo, String result) throws SQLException {
    PreparedStatement out = conn.prepareStatement("SELECT CAST(? AS VARCHAR(50)) P1, CAST(? AS VARCHAR(4000)) P2");
    if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
        out.setString(1, null);
        out.setString(2, null);
        return out.executeQuery();
    }
    String msg;
    try {
        int version;
        try {
            version = Integer.parseInt(versionNo == null ? "" : versionNo.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid catalog version : " + versionNo);
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM CATALOG_VERSION_MAST WHERE CVM_VERSION_NO = ?")) {
            ps.setInt(1, version);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Catalog version not found : " + version);
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO catalog_local_item_map (LOCAL_ITEM_CODE, CAT_ITEM_CODE, SYNCED_WITH_LOCAL) "
                + "SELECT p.pcode, MIN(c.CIM_ITEM_CODE), 0 FROM promas p INNER JOIN catalog_item_mast c "
                + "ON UPPER(TRIM(p.name)) = UPPER(TRIM(c.CIM_ITEM_NAME)) WHERE c.CIM_VERSION_NO <= ? "
                + "AND p.pcode NOT IN (SELECT LOCAL_ITEM_CODE FROM catalog_local_item_map) GROUP BY p.pcode")) {
            ps.setInt(1, version);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("UPDATE catalog_local_item_map SET SYNCED_WITH_LOCAL = 0 "
                + "WHERE CAT_ITEM_CODE IN (SELECT CIM_ITEM_CODE FROM catalog_item_mast WHERE CIM_VERSION_NO = ?)")) {
            ps.setInt(1, version);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO CATALOG_VER_HISTORY (CVH_FROM_VER, CVH_TO_VER, CVH_UPDATED_DT) "
                + "SELECT CAST(MAX(CONVERT(int, CVH_TO_VER)) AS VARCHAR(20)), ?, NOW() FROM CATALOG_VER_HISTORY "
                + "HAVING COUNT(CASE WHEN CVH_TO_VER = ? THEN 1 END) = 0")) {
            ps.setString(1, String.valueOf(version));
            ps.setString(2, String.valueOf(version));
            ps.executeUpdate();
        }
        msg = "0";
    } catch (SQLException e) {
        msg = e.getMessage();
    }
    out.setString(1, versionNo);
    out.setString(2, msg);
    return out.executeQuery();
}
$$;

-- Sb_Order_Save(order xml, login name, mode, OUT result): saves a sales order sent as
-- <salesOrder>...<orderItems>...</orderItems>...</salesOrder> into SB_ORDER_HDR (one row,
-- the salesOrder elements whose names are columns) and SB_ORDER_DTL (one row per
-- orderItems element). OUT (column 4) is "Order saved : <ORDER_ID>", or a text containing
-- "failed" with the reason.
CREATE ALIAS IF NOT EXISTS Sb_Order_Save AS $$
import java.sql.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
@CODE
ResultSet sbOrderSave(Connection conn, String xml, String loginName, String mode, String result) throws SQLException {
    PreparedStatement out = conn.prepareStatement("SELECT CAST(? AS VARCHAR) P1, CAST(? AS VARCHAR(100)) P2, "
            + "CAST(? AS VARCHAR(20)) P3, CAST(? AS VARCHAR(4000)) P4");
    if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
        for (int i = 1; i <= 4; i++) {
            out.setString(i, null);
        }
        return out.executeQuery();
    }
    String msg;
    boolean autoCommit = conn.getAutoCommit();
    try {
        if (!"new".equalsIgnoreCase(mode)) {
            throw new Exception("mode '" + mode + "' is not handled");
        }
        Element order;
        try {
            order = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new Exception("invalid order xml : " + e.getMessage());
        }
        if (!"salesOrder".equals(order.getNodeName())) {
            throw new Exception("root element is not salesOrder");
        }
        Map<String, String> header = new LinkedHashMap<String, String>();
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        for (Node n = order.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if ("orderItems".equals(n.getNodeName())) {
                Map<String, String> item = new LinkedHashMap<String, String>();
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.ELEMENT_NODE) {
                        item.put(c.getNodeName(), c.getTextContent());
                    }
                }
                if (!item.isEmpty()) {
                    items.add(item);
                }
            } else {
                header.put(n.getNodeName(), n.getTextContent());
            }
        }
        header.put("LOGIN_NAME", loginName);
        header.put("SAVE_MODE", mode);
        conn.setAutoCommit(false);
        long orderId;
        Object[] hdr = insertSql(conn, "SB_ORDER_HDR", header);
        try (PreparedStatement ps = conn.prepareStatement((String) hdr[0], Statement.RETURN_GENERATED_KEYS)) {
            List<?> values = (List<?>) hdr[1];
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                orderId = keys.getLong(1);
            }
        }
        for (Map<String, String> item : items) {
            item.put("ORDER_ID", String.valueOf(orderId));
            Object[] dtl = insertSql(conn, "SB_ORDER_DTL", item);
            try (PreparedStatement ps = conn.prepareStatement((String) dtl[0])) {
                List<?> values = (List<?>) dtl[1];
                for (int i = 0; i < values.size(); i++) {
                    ps.setObject(i + 1, values.get(i));
                }
                ps.executeUpdate();
            }
        }
        conn.commit();
        msg = "Order saved : " + orderId;
    } catch (Exception e) {
        try {
            conn.rollback();
        } catch (SQLException ignore) {
        }
        msg = "Order save failed : " + e.getMessage();
    } finally {
        conn.setAutoCommit(autoCommit);
    }
    out.setString(1, xml);
    out.setString(2, loginName);
    out.setString(3, mode);
    out.setString(4, msg);
    return out.executeQuery();
}

/* The insert statement and its values for the entries whose keys are columns of the table
   (case-insensitive); empty texts are stored as NULL. */
static Object[] insertSql(Connection conn, String table, Map<String, String> row) throws SQLException {
    Map<String, String> columns = new HashMap<String, String>();
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            columns.put(md.getColumnName(i).toUpperCase(Locale.ROOT), md.getColumnName(i));
        }
    }
    StringBuilder names = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    List<Object> values = new ArrayList<Object>();
    for (Map.Entry<String, String> e : row.entrySet()) {
        String column = columns.get(e.getKey().toUpperCase(Locale.ROOT));
        if (column == null) {
            continue;
        }
        names.append(names.length() == 0 ? "" : ", ").append('"').append(column).append('"');
        marks.append(marks.length() == 0 ? "?" : ", ?");
        values.add(e.getValue() == null || e.getValue().trim().isEmpty() ? null : e.getValue().trim());
    }
    return new Object[] {"INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", values};
}
$$;
