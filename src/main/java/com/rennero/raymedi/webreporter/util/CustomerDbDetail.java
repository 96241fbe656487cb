/*
 * Quartz job that gathers database statistics and posts them as JSON to the SAM service. dbDetail
 * reads per-database data and log sizes from view_database_size and the server version through
 * @@version. It also reads a DotNetVersion value from DotNetUpdate.ini, two levels above the root
 * found by deploymentRootPath. It then adds identity values from PostToSam and posts everything to
 * SAM_URL plus /connectplus/customer_database_info.php. Any exception is printed and ends the run
 * without posting.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CustomerDbDetail implements Job{
	private static Logger logger = Logger.getLogger("CustomerDbDetail.class");
	/**
	 * Shared across runs and instances. Each load adds to the same Properties without clearing it,
	 * so a key missing from the file keeps any value loaded earlier.
	 */
	private static Properties properties = new Properties();

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		dbDetail();

	}
	/**
	 * Tries catalina.base, then catalina.home, then the parent of user.dir, and throws when none
	 * is set.
	 */
	public Path deploymentRootPath() {
	    final String CATALINA_BASE_PROPERTY = System.getProperty("catalina.base");
	    final String CATALINA_HOME_PROPERTY = System.getProperty("catalina.home");
	    final String USER_DIR_PROPERTY = System.getProperty("user.dir");
	    
	    if (CATALINA_BASE_PROPERTY != null) {
	      return Paths.get(CATALINA_BASE_PROPERTY);
	      
	    } else if (CATALINA_HOME_PROPERTY != null) {
	      return Paths.get(CATALINA_HOME_PROPERTY);
	    } else if (USER_DIR_PROPERTY != null) {
	      return Paths.get(USER_DIR_PROPERTY, "..");
	    } else {
	      throw new RuntimeException("Unable to discover deployment root directory");
	    }
	  }
	public void dbDetail(){
	      logger.info("Getting customer db statistics details :::: ");
	      Connection connection= null;
		  ResultSet rs=null;
		try {	        
			  connection=ConnectionUtil.getConnection();
			  String sql="select database_name,database_size_bytes,database_type_desc from view_database_size";
			  // Runs through DatabaseUtil, not through the connection opened above.
			  rs=DatabaseUtil.getResultSet(sql);
		      List<Map<String, Object>> sizeMap = new ArrayList<>();
		      while (rs.next()) {
		        String database_name = rs.getString("database_name");
		        long database_size_bytes = rs.getLong("database_size_bytes");
		        String database_type_desc = rs.getString("database_type_desc");
		        // Rows of type ROWS fill dbSize and any other type fills logSize, so each database
		        // name ends up as one entry. For example, rows (app, ROWS, 100) and (app, LOG, 20)
		        // give {dbname=app, dbSize=100, logSize=20}. Names match case-insensitively.
		        String mapKey = "ROWS".equalsIgnoreCase(database_type_desc) ? "dbSize" : "logSize";
		        // The map step updates the matching entry in place; an empty result means no entry
		        // exists yet, so a new one is added below.
		        Map<String, Object> dbSize = sizeMap.stream()
		                                            .filter(map -> database_name.equalsIgnoreCase(map.get("dbname").toString()))
		                                            .map(
		                                            (map) -> {
		                                              map.put(mapKey, database_size_bytes);
		                                              return map;
		                                            }
		                                        )
		                                            .findAny()
		                                            .orElse(new HashMap<>());
		        if (dbSize.size() > 0) {
		          logger.info("already dbname available in list appended now");
		          logger.info(sizeMap.toString());
		        } else {
		          dbSize.put(mapKey, database_size_bytes);
		          dbSize.put("dbname", database_name);
		          sizeMap.add(dbSize);
		        }
		      }
		      logger.info("SizeMap ::: "+sizeMap);
		      JSONObject jsonObject = new JSONObject();
		      String sqlVersionQry = "select @@version as version";
		      String sqlVersion ="";		      
		      ResultSet versionRs = DatabaseUtil.getResultSet(sqlVersionQry);
		      if(versionRs.next()){
		    	  // The version column is read as a Blob and its bytes are decoded with the
		    	  // platform default charset.
		    	  Blob blob = versionRs.getBlob("version");
		    	  int blobLength = (int) blob.length();
		    	  byte[] version = blob.getBytes(1, blobLength);
		    	  sqlVersion = new String(version);
		      }
		      logger.info("SqlVerison ::: "+sqlVersion);
		      logger.info("To find dot net version - Read DotNetUpdate.ini file in application path");
		      // Looks for <root>/../../DotNetUpdate.ini, where <root> comes from
		      // deploymentRootPath.
		      String dotnetFilePath = deploymentRootPath() +"/../../" + "DotNetUpdate.ini";
		      String dotNetVersion = "";
		      File dotNetFile = new File(dotnetFilePath);
		      if(dotNetFile.exists()){
		    	  try (FileInputStream dotNetStream = new FileInputStream(dotnetFilePath)) {
		    		  properties.load(dotNetStream);
		    	  }
		    	  dotNetVersion = properties.getProperty("DotNetVersion");
		    	  logger.info("DotNetVersion ::: "+dotNetVersion);
		      }else{
			      logger.info("DotNetVersion.ini file not exists in path ::"+dotnetFilePath);	
		      }
		      
		      PostToSam postToSam=new PostToSam();
		      // shopMastDtl is called first, then both identity values are read from the same
		      // instance.
		      postToSam.shopMastDtl();
		      jsonObject.put("identity", postToSam.getIdentity());
		      jsonObject.put("eIdentity", postToSam.geteIdentity());
		      jsonObject.put("dbVersion", sqlVersion);
		      jsonObject.put("dotNetVersion", dotNetVersion);
		      jsonObject.put("dbInfo", sizeMap);
		      
		      String samURL = DatabaseUtil.getProjectProperty("SAM_URL");	      
		      String customerDbInfo = samURL+"/connectplus/customer_database_info.php";
		      logger.info("SAM URL :::: " + customerDbInfo);
		      logger.info("JSON String :: "+jsonObject.toString());
		      WebTarget target = ClientBuilder.newClient().target(customerDbInfo);
		      // The response status is only logged; a non-success status does not raise an error.
		      Response response = target.request().post(Entity.entity(jsonObject.toString(), MediaType.APPLICATION_JSON_TYPE));
		      String responseStr = response.readEntity(String.class);
		      logger.info("SAM Response for posting :: customer_database_info" + response.getStatus()+" Message ::: "+responseStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			
			if(connection!=null)	{
				try {
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(rs!=null)	{
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
