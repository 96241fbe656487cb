/*
 * Writes Tomcat and Quartz configuration files from templates, using settings read from
 * db_config.ini in a base directory. dbconfigProcess loads that file, converts the server.xml and
 * NetTrade.xml templates, writes quartz.properties into the web application and generates a batch
 * file. main takes the base directory as its first argument and ends the process with exit code 0
 * on success or 1 on failure.
 */
package com.rennero.nettrade.util;

import com.rennero.raymedi.common.util.DatabaseConfigGen;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbconfigGenerator {

	/**
	 * Set when the "local" argument is given on the command line.
	 */
	public boolean local = false;

	private final static Logger logger = Logger.getLogger("NTCreateSchemaGenerator");
	
	public void dbconfigProcess(String basedir) throws Exception{
		
		String dbConfigPath = "db_config.ini";
		DatabaseConfigGen g = new DatabaseConfigGen();
		g.loadConfigFile(basedir +File.separator+ dbConfigPath);
		boolean cs_enable = "true".equalsIgnoreCase(g.getProperty("cs.enable"));
		boolean webServer = !"false".equalsIgnoreCase(g.getProperty("Is_WebServer"));
		String processGroup = g.getProperty("process_group_id");
		logger.log(Level.INFO, "web server property "+webServer);
		String[] configIdList = null;
		// configIdList holds "cs" only when cs.enable is "true" in any letter case; otherwise it
		// is empty and goes to the NetTrade.xml conversion as an empty array.
		if(cs_enable) {
			configIdList = new String[1];
			configIdList[0] = "cs";
		}else{
			configIdList = new String[0];
		}
		if("1".equalsIgnoreCase(processGroup)){ //PG-1 will not have web
			webServer = false;
		}
		// Each template is looked for first under ../package and then under ../../tomcat, but the
		// output always goes under ../../tomcat.
		File f = new File(basedir+ File.separator+"../package/tomcat/conf/server.xml.template");
		if(!f.exists()){
			f = new File(basedir+ File.separator+"../../tomcat/conf/server.xml.template");
		}
		g.dbConfigConversion(f.getPath(), basedir+ File.separator+ "../../tomcat/conf/server.xml");
		
		f = new File(basedir+ File.separator+"../package/tomcat/conf/Catalina/localhost/NetTrade.xml.template");
		if(!f.exists())
			f = new File(basedir+ File.separator+"../../tomcat/conf/Catalina/localhost/NetTrade.xml.template");
		String outdir = "../../tomcat/conf/Catalina/localhost";
		String ERP_ADAPTER_DIR = "RenneRoERPAdapter";
		
		Vector vec = new Vector();
		// Pairs the ##ERP_ADAPTER_DIR## placeholder with the adapter directory name for the
		// NetTrade.xml conversion.
		g.addVecProperty(vec, "##ERP_ADAPTER_DIR##",ERP_ADAPTER_DIR );
		
		g.dbConfigConversion(f.getPath(), basedir+File.separator+outdir+File.separator+"NetTrade.xml", vec, configIdList);
		
		g.dbConfigQuartzProperties(basedir+ File.separator+"quartz.properties",
				basedir+File.separator+"../web/WEB-INF/conf/quartz.properties");
		g.generateDBConfigBatchFile(basedir);
	}
	public static void main(String[] args) {
		String usage = "java DbConfigGenerator [<basedir>] [local]";
		
		String basedir = null;
		
		// With no arguments the current directory is the base directory.
		if(args.length==0){
			basedir = ".";
		}else{
			basedir = args[0];
		}
		SetupConfig.connection_standalone = true;
		DbconfigGenerator dcg = new DbconfigGenerator();
		// Arguments after the first are checked one by one; "local" sets the flag, and anything
		// else logs the usage text without stopping.
		for(int i=1;i<args.length;i++){
			
			if("local".equals(args[i]) ){
				dcg.local = true;
			}else{
				logger.log(Level.INFO,usage);
			}
		}
		try {
			dcg.dbconfigProcess(basedir);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			System.exit(1);
		}
		System.exit(0);
	}
}
