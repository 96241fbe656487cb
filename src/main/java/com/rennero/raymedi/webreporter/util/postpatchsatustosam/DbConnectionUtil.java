/*
 * Opens a JDBC connection from the shared database configuration. If a ConnectionURL property is
 * set, it hands off to ConnectionUtil. Otherwise it loads the jTDS driver and builds a SQL Server
 * URL from the IP, port, database, instance and credential properties.
 */
package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Gets a connection from the database.
 */
public class DbConnectionUtil {
	
	public static Connection getConnection() throws SQLException, ClassNotFoundException {
		Connection con;
		// When CommonUtil.isNotNull accepts the ConnectionURL property, the separate properties
		// below are never read.
		if (CommonUtil.isNotNull(ConnectionUtil.getDBConfigProperty("ConnectionURL"))) {
			return ConnectionUtil.getConnection();
		}
		String driver = "net.sourceforge.jtds.jdbc.Driver";
		// Loading the driver class registers it with DriverManager; if the jar is absent this
		// throws ClassNotFoundException.
		Class.forName(driver);
		String userName = (String) ConnectionUtil
				.getDBConfigProperty("User_Name");
		String password = (String) ConnectionUtil
				.getDBConfigProperty("Password");

		// The credentials go both into the URL and as separate arguments.
		con = DriverManager.getConnection(getConnectionUrl(userName, password),
				userName, password);
		return con;
	}
	public static String getConnectionUrl(String userName,String password) {
		String ipAddress = (String) ConnectionUtil
				.getDBConfigProperty("IPAddress");
		String port = (String) ConnectionUtil.getDBConfigProperty("PortNo");
		String dbName = (String) ConnectionUtil
				.getDBConfigProperty("Database_Name");
		String instanceName = (String) ConnectionUtil
				.getDBConfigProperty("InstanceName");
		// Properties are concatenated as they come, so a null one appears as the text null. For
		// example, port 1433 with instance SQLEXPRESS gives
		// ...:1433;databaseName=...;instance=SQLEXPRESS;...
		String connectionUrl = "jdbc:jtds:sqlserver://" + ipAddress + ":"
				+ port + ";databaseName="
				+ dbName + ";instance=" + instanceName
				+ ";user=" + userName + ";password="
				+ password;
		// log the URL without the password
		System.out.println("jdbc:jtds:sqlserver://" + ipAddress + ":"
				+ port + ";databaseName="
				+ dbName + ";instance=" + instanceName
				+ ";user=" + userName);

		return connectionUrl;
	}

}
