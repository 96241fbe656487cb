/*
 * Resolves the peer-group licence number and phone number, persists them, and exposes them to the
 * rest of the application through the static fields CmnlUtil.PEER_LIC_NO and
 * CmnlUtil.PEER_PHONE_NO. updatePeerGroupProperties takes the values from a LicReg XML file when
 * one exists, and otherwise from the shop master table. It writes each value into
 * PROJECT_PROPERTIES with a select-then-update-or-insert, then copies both into those statics.
 * getPeerGroupDetails only reads the statics, so its result depends on what the last update left
 * there. checkPortStatus separately asks the peer-group site for a port check keyed by the shop's
 * customer id.
 */
package com.rennero.raymedi.webreporter.webservice.dao;

import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.HttpUtils;
import com.rennero.raymedi.webreporter.webservice.model.PeergroupModel;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PeergroupDao {
    private static final Logger logger = Logger.getLogger("WebReporterUtil.class");    //NOPMD

    /*
     * Get Peer group info 
     */
    public static PeergroupModel getPeerGroupDetails() {
        
        // Builds a fresh model on each call from the two static values; no database or file access
        // happens here.
        PeergroupModel peerGroup = new PeergroupModel();
        peerGroup.setlicenseNumber(CmnlUtil.PEER_LIC_NO);
        peerGroup.setphoneNumber(CmnlUtil.PEER_PHONE_NO);
        return peerGroup;
    }
    
    /*
     * Reads the licence number and phone number, stores them
     * in the project properties and in CmnlUtil
     */
    public static void updatePeerGroupProperties() {
       Connection conn =null;
       ResultSet regRs = null;
       FileInputStream fis = null;
       try {
            conn = ConnectionUtil.getConnection();
            // The path is relative, so it resolves against the process working directory; the
            // logged absolute path shows where that ends up.
            File f = new File("../../LicReg");               
            logger.log(Level.INFO,"file path "+f.getAbsolutePath());
            String licNumber = null,phoneNumber = null;
            String owner = "";
            
            //Tables are prefixed with the Raymedi database for the DE base product
            if("DE".equalsIgnoreCase(ConnectionUtil.baseProduct)) {
              // The prefix is concatenated straight before table names, giving for example
              // Raymedi..MED_SHOP_MAST; when it is empty, the bare table name is used.
              owner="Raymedi..";
            }
            
            // An existing LicReg file takes precedence, and the database is consulted only when
            // the file is absent.
            if (f.exists()){
                 fis = new FileInputStream(f);
                 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                 dbf.setIgnoringElementContentWhitespace(true);
                 DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                 Document doc = docBuilder.parse(fis);
                 // The factory is not namespace aware by default, so "z:row" is matched as the
                 // literal element name.
                 NodeList regNodeList = doc.getElementsByTagName("z:row"); 
                 if (null != regNodeList) {
                   for (int i = 0; i < regNodeList.getLength(); i++) {                     
                         Element regDocElement = (Element) regNodeList.item(i);                        
                         // Each row overwrites both values, so with several z:row elements the
                         // last one wins; a missing attribute yields an empty string, not null.
                         licNumber = regDocElement.getAttribute("MSM_RAD_LIC_NO");
                         phoneNumber = regDocElement.getAttribute("PHONE_NO");                                               
                   }
                 }
             } else {
                 // TOP 1 reads a single shop row. The licence gets "-WR" appended, so 12345 is
                 // stored as 12345-WR, while the phone number is taken from the customer id
                 // column.
                 regRs = DatabaseUtil.getResultSet(conn, "Select top 1 msm_rad_lic_no,msm_customerid from "+owner+"MED_SHOP_MAST");                     
                 if(regRs.next()) {                  
                     // A failure reading the columns is logged and the method carries on, storing
                     // whatever values were set, possibly null.
                     try{                     
                         licNumber = regRs.getString("msm_rad_lic_no")+ "-WR";
                         phoneNumber = regRs.getString("msm_customerid");
                     }                
                     catch (Exception ex) {
                         logger.log(Level.SEVERE,"Exception while processing the base product license details",ex);                    
                     }                                          
                 }
             }                            
            logger.log(Level.INFO,"update peergroup [LicenceNumber]=={0}",licNumber);
            logger.log(Level.INFO,"update peergroup [PhoneNumber]=={0}",phoneNumber);
            // The property writes have their own try, so a database failure here still lets the
            // statics below be updated.
            try{
                 //Properties-PhoneNumber
                 String prop = DatabaseUtil.getString("Select PROP_NAME from "+owner+"PROJECT_PROPERTIES where PROP_NAME='PEER_PHONE_NUMBER'"); 
                    // A non-empty PROP_NAME means the row exists and is updated; otherwise a new
                    // row is inserted.
                    if(prop!=null && prop.length()>0) {                    
                        DatabaseUtil.executeQuery("Update "+owner+"PROJECT_PROPERTIES set PROP_VALUE='"+escapeSql(phoneNumber)+"' where PROP_NAME='PEER_PHONE_NUMBER'");
                    }
                    else {
                        DatabaseUtil.executeQuery("Insert into "+owner+"PROJECT_PROPERTIES (PROP_NAME,PROP_VALUE) values ('PEER_PHONE_NUMBER','"+escapeSql(phoneNumber)+"')");
                 }
                 //Properties-Licence Number
                 prop = DatabaseUtil.getString("Select PROP_NAME from "+owner+"PROJECT_PROPERTIES where PROP_NAME='PEER_LIC_NUMBER'"); 
                    if(prop!=null && prop.length()>0) {                    
                        DatabaseUtil.executeQuery("Update "+owner+"PROJECT_PROPERTIES set PROP_VALUE='"+escapeSql(licNumber)+"' where PROP_NAME='PEER_LIC_NUMBER'");
                    }
                    else {
                        DatabaseUtil.executeQuery("Insert into "+owner+"PROJECT_PROPERTIES (PROP_NAME,PROP_VALUE) values ('PEER_LIC_NUMBER','"+escapeSql(licNumber)+"')");
                 }   
            }
            catch (Exception ex) {                
                logger.log(Level.INFO,"Exception while updating peer group properties ",ex);
            }     
            // Reached even if the property writes failed, but skipped when the connection, file
            // parse or shop query throws, which leaves the previous static values in place.
            CmnlUtil.PEER_LIC_NO = licNumber;
            CmnlUtil.PEER_PHONE_NO = phoneNumber;
       }
       catch (Exception ex) {
           logger.log(Level.INFO,"Exception while processing peer group properties ",ex);
       }
       finally {
        // Each resource is closed in its own try, so one close failure does not stop the others
        // from being closed.
        try {
            if(regRs != null) regRs.close();
        }catch (Exception e) {logger.log(Level.INFO,"Exception while processing my",e);}
        try {
            if(conn != null) conn.close();
        }catch (Exception e) {logger.log(Level.INFO,"Exception while processing my",e);}
        try {
            if(fis!= null) fis.close();
        }catch (Exception e) {logger.log(Level.INFO,"Exception while processing my",e);}
      }
    }    
    
    /*
     * Doubles single quotes so a value can sit inside a SQL string literal
     */
    private static String escapeSql(String value) {
        // For example O'Brien becomes O''Brien; String.valueOf turns null into the text "null",
        // which is then stored as it is.
        return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * Returns the body of the port-check response when the status is 200, and an empty string in
     * every other case, including any exception.
     */
    public static String checkPortStatus() {
   
        try {  
                 //Tables are prefixed with the Raymedi database for the DE base product
                String customerId = "";
                String owner = "";
                if("DE".equalsIgnoreCase(ConnectionUtil.baseProduct)) {
                  owner="Raymedi..";
                }
                customerId = DatabaseUtil.getString("Select msm_customerid from "+owner+"med_shop_mast");
                logger.log(Level.INFO,"Customer Id ::"+customerId);
                String reqUrl = "http://"+CmnlUtil.PEER_GROUP_SITE+"/PeerGroupDNS/PortForward?purpose=port_check&customerId="+customerId;
                logger.log(Level.INFO,"URL ::: "+reqUrl);
              
                //call api
                Map<String, Object> map = HttpUtils.getResponse(reqUrl, new HashMap <String, String>(), null, "GET");
                // A null map returns the empty result. A map without responseCode throws inside
                // the try and also ends in the empty result.
                if(map != null && "200".equals(map.get("responseCode").toString())) {                
                     return map.get("response").toString();                
                }
        }
        catch (Exception ex) {                
                logger.log(Level.INFO,"Exception while updating peer group properties ",ex);
        }
        return "";
    }
}
