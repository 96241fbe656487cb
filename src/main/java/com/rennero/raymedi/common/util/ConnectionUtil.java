package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the connections to the product's database from the settings in db_config.ini
 * (in SetupConfig.appDir). ConnectionURL, when set, is used as it is; otherwise the
 * jTDS URL of the SQL Server is built from IPAddress, PortNo, InstanceName and Database_Name.
 * A database reached through an H2 URL (the SQL Server stand-in) gets the schema script
 * run once on its first connection.
 */
public class ConnectionUtil {

    private static final Logger logger = Logger.getLogger("ConnectionUtil.class");
    private static final String SCHEMA_SCRIPT = "classpath:/sql/schema.sql";
    private static final Set<String> preparedUrls = new HashSet<String>();
    private static DatabaseConfigGen dbConfig;

    public static String baseProduct;
    public static String db_portNo;
    public static String userName;
    public static String password;
    public static String moduleName;
    public static String proccesGroupID;
    public static boolean prop_set = false;

    static {
        baseProduct = getDBConfigProperty("BaseProduct");
        db_portNo = getDBConfigProperty("PortNo");
        userName = getDBConfigProperty("User_Name");
        password = getDBConfigProperty("Password");
        proccesGroupID = getDBConfigProperty("process_group_id");
    }

    /** The value of a key in db_config.ini; null when the key or the file is missing. */
    public static synchronized String getDBConfigProperty(String key) {
        if (dbConfig == null) {
            dbConfig = new DatabaseConfigGen();
            try {
                dbConfig.loadConfigFile(new File(SetupConfig.appDir == null ? "." : SetupConfig.appDir, "db_config.ini").getPath());
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Cannot read db_config.ini", e);
            }
        }
        return dbConfig.getValue(key);
    }

    public static Connection getConnection() throws SQLException {
        return getConnection(null);
    }

    /** A connection to the database dsName (the configured Database_Name when null or empty). */
    public static Connection getConnection(String dsName) throws SQLException {
        String url = getDBConfigProperty("ConnectionURL");
        if (url == null || url.isEmpty()) {
            String database = dsName == null || dsName.trim().isEmpty() ? getDBConfigProperty("Database_Name") : dsName.trim();
            String host = getDBConfigProperty("IPAddress");
            url = "jdbc:jtds:sqlserver://" + (host == null || host.isEmpty() ? "localhost" : host) + ":" + db_portNo
                    + ";DatabaseName=" + database + ";instance=" + getDBConfigProperty("InstanceName");
        }
        Connection con = DriverManager.getConnection(url, userName == null ? "" : userName, password == null ? "" : password);
        if (url.startsWith("jdbc:h2:") || url.startsWith("jdbc:sqlserverstandin:h2:")) {
            try {
                prepareStandIn(url, con);
            } catch (SQLException e) {
                con.close();
                throw e;
            }
        }
        return con;
    }

    private static void prepareStandIn(String url, Connection con) throws SQLException {
        synchronized (preparedUrls) {
            if (preparedUrls.add(url)) {
                try (Statement st = con.createStatement()) {
                    st.execute("RUNSCRIPT FROM '" + SCHEMA_SCRIPT + "'");
                } catch (SQLException e) {
                    preparedUrls.remove(url);
                    throw e;
                }
            }
        }
    }

    public static String getDatabaseTypeName() {
        return "mssql";
    }

    /** The text with its single quotes doubled, to stand inside a SQL string literal. */
    public static String getEscapeString(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /** The query limited to its first rows, in SQL Server's form (select top n ...). */
    public static String getLimitQuery(String query, int rows) {
        String trimmed = query.trim();
        if (!trimmed.regionMatches(true, 0, "select", 0, 6)) {
            return query;
        }
        String rest = trimmed.substring(6).trim();
        if (rest.regionMatches(true, 0, "distinct ", 0, 9)) {
            return "select distinct top " + rows + " " + rest.substring(9);
        }
        return "select top " + rows + " " + rest;
    }
}
