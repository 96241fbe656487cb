/*
 * Command-line tool that reads dev_help/checkschema.properties and merges the selected table
 * elements of several schema XML files into one data-dictionary document. It writes that document,
 * indented, to the file named by schema.list. It then drives CreateSchemaGenerator over
 * sqlscript/create_schema_wr_consolidated.xml to write MSSQL schema and trigger scripts under
 * sqlscript/output and to check web/WEB-INF/web.xml. It exits with status 0 on success and 1 on
 * any exception.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.CreateSchemaGenerator;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebReporterCreateSchemaGenerator {

	private static final Logger logger = Logger.getLogger("WebReporterCreateSchemaGenerator.class");
	
	public static void main(String args[]) {
		// Set before any generator work; stderr is redirected so all output goes to one stream.
		SetupConfig.connection_standalone = true;
	    System.setErr(System.out);

	    try {
	    	Properties p = new Properties();
	        p.load(new FileInputStream("dev_help/checkschema.properties"));
	        
	        File file = new File(p.getProperty("schema.list"));
	        if (!file.exists()) {
	            file.createNewFile();
	        }
	        
	        // Opened without append, so an existing schema.list file is overwritten.
	        FileWriter fw = new FileWriter(file);
	        
	        // Both lists are comma-separated with no trimming, so a space after a comma becomes
	        // part of the name or path.
	        String[] neededTables = p.getProperty("wr.schema.tables.needed").split(",");
	        String[] schemaFiles = p.getProperty("wr.schema.list").split(",");
	        
	        Document consolDoc = consolidateSchemaDocuments(schemaFiles, neededTables);
	        
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter output = new StringWriter();
			StreamResult result = new StreamResult(output);
			transformer.transform(new DOMSource(consolDoc), result);
	 
			Writer outWriter = new BufferedWriter(fw);
	        outWriter.write(result.getWriter().toString());	        
	        outWriter.close(); // saving consolDoc into file
	        System.out.println("==========Consolidated Schema XML generated successfully==========");
	        
	        CreateSchemaGenerator mst = new CreateSchemaGenerator("dev_help/checkschema.properties");
	        File fl = new File("sqlscript/output");
	        fl.mkdirs();
	        mst.setOut("sqlscript/output/mssql_create_schema.sql");
	        mst.setTriggerOut("sqlscript/output/mssql_create_schema_trg.xml");
	        // Reads this fixed path, not the schema.list file written above; the calls run in this
	        // order, with closeFile("schema") ending the script output before parsing and the
	        // web.xml check.
	        mst.importItem("sqlscript/create_schema_wr_consolidated.xml", "mssql");
	        mst.closeFile("schema");
	        mst.parseDOMSchemaXml("sqlscript/create_schema_wr_consolidated.xml");
	        mst.checkWebXmlSecurity("web/WEB-INF/web.xml");
	    }
	    catch (Exception e) {
	    	logger.log(Level.INFO, "Exception : ", e);
	    	System.exit(1);
	    }
	    System.exit(0);
	}
	
	/**
	 * Walks the files in the given order and deep-imports each matching table element under a
	 * single "data-dictionary" root created on the first file. A parse error exits the process
	 * with status 1 instead of returning.
	 */
	private static Document consolidateSchemaDocuments(String[] schemaFiles, String[] neededTables) {
		
		Document document = null;
		
		try {
			for(int i = 0; i < schemaFiles.length; i++) {
				  File schemaFile = new File(schemaFiles[i]);
				  DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				  DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				  Document schemaXMLdoc = dBuilder.parse(schemaFile);				  
				  
				  if (document==null) {
			          document = dbFactory.newDocumentBuilder().newDocument();	  
			          Element elem = document.createElement("data-dictionary");
			          document.appendChild(elem);
				  }
				  
				  NodeList tableNodes = schemaXMLdoc.getElementsByTagName("table");
				  
				  for(int j = 0; j < tableNodes.getLength(); j++) {
					  Element table = (Element)tableNodes.item(j);
					  String tableName = table.getAttribute("name");
					  // From any file whose path contains "create_schema.xml", med_report_base and
					  // med_report_usernote are always taken, whether or not they are listed.
					  if(schemaFiles[i].contains("create_schema.xml") && ("med_report_base".equalsIgnoreCase(tableName) || "med_report_usernote".equalsIgnoreCase(tableName))) {
						  Node node = document.importNode(tableNodes.item(j), true);
						  document.getDocumentElement().appendChild(node);
					  }
					  if(containsTableName(tableName, neededTables)) {
						  Node node = document.importNode(tableNodes.item(j), true);
						  document.getDocumentElement().appendChild(node);
					  }
				  }				  
				  
				  schemaXMLdoc.getDocumentElement().normalize();
			}			
		} catch (Exception e) {
			System.out.println("Exception while generating consolidated schema XML ");
			logger.log(Level.INFO, "Exception : ", e);
	    	System.exit(1);
		}		
		return document;
	}
	
	/**
	 * Case-insensitive exact match against each needed name: "Users" matches "users" but not "
	 * users".
	 */
	private static boolean containsTableName(String tableName, String[] neededTables) {
		
		for(int i = 0; i < neededTables.length; i++)
			if(tableName.equalsIgnoreCase(neededTables[i]))
				return true;
		return false;
	}
}
