/*
 * Starts up the NetTrade module when the servlet is initialized. The static block runs first: it
 * fails class loading unless SetupConfig already holds the app directory, then resolves the home,
 * Java-home and SQL-script paths to canonical form with a trailing separator. init() then runs a
 * fixed chain of steps against the database, shop_mast, nt_config, ftp_settings and INI files. The
 * steps set the version fields, push peer, proxy and port settings into CmnlUtil, and load
 * stored-procedure metadata. They resend a pending post-patch outbound transaction, run the
 * data-sync and stock-sync cron initialization, check the device UUID and log the result. Most
 * steps catch and log their own exceptions, so a failure in one does not stop the later ones. The
 * public static fields are shared state that NetTradeConfiguration also reads and refreshes.
 */
package com.rennero.nettrade.servlet;

import com.rennero.common.fw.comm.communication.FileTransactionUtil;
import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.nettrade.util.BackUpValidator;
import com.rennero.nettrade.util.HQItemStockSync;
import com.rennero.nettrade.util.IniUtil;
import com.rennero.nettrade.util.NTCustomProcessDataImpl;
import com.rennero.raymedi.common.nettrade.NetTradeUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SPMetaData;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.WindowsUUIDUtil;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class InitNetTradeServlet extends HttpServlet{

    public static final String fs = System.getProperty("file.separator");
    private static final Logger logger = Logger.getLogger("InitNetTrade servlet");
    /**
     * Parent directory of the app directory, with a trailing separator after canonicalization. For
     * example, appDir /opt/nt/java gives /opt/nt/, so callers append names such as "Transactions"
     * directly.
     */
    public static String ntHome=null;
    public static String ntJavaHome=null;
    public static String moduleName="NetTradeJava";
    public static String webDir="";
    /**
     * Defaults to "5"; updateDynamicProperties overwrites it with shop_mast.edition when that row
     * exists.
     */
    public static String chkEdition="5";
    public static String dbYear="";
    public static String ntbuilddate="00-00-0000";
    public static String sqlScriptDir="";
    public static String NT_MAIN_VERSION="";
    public static String NT_RADICAL_VERSION="";
    /**
     * True only when ftp_settings has a row with ptype H or SC and reg_status 'R'.
     */
    public static boolean isHQActive=false;
    public static String NT_service_port="";
    public static String regPort="";

    
    static{
        logger.log(Level.INFO, "InitNetTradeServlet=================================================");
        // Throwing here fails class initialization, so neither this servlet nor any code touching
        // its static fields can load until the common module has set appDir.
        if(SetupConfig.appDir==null){
            logger.log(Level.SEVERE, "In InitNetTradeServlet, raymedi.app.path="+System.getProperty("raymedi.app.path"));
            throw new RuntimeException("Common module is not initialized. "+"If you are running from main() - check raymedi.app.path is set properly");
        }
        webDir=SetupConfig.webDir;
        ntJavaHome=SetupConfig.appDir;
        ntHome=SetupConfig.appDir+fs+"..";
        sqlScriptDir=SetupConfig.sqlScriptDir;
        ConnectionUtil.moduleName=moduleName;
        // If canonicalization throws, the remaining paths keep their raw form without the trailing
        // separator that later concatenations rely on.
        try {
            DatabaseUtil.pos_nt=true;
            File f=new File(ntHome);
            ntHome=f.getCanonicalPath()+fs;
            f=new File(ntJavaHome);
            ntJavaHome=f.getCanonicalPath()+fs;
            f=new File(sqlScriptDir);
            sqlScriptDir=f.getCanonicalPath()+fs;
        } catch (Exception e) {
             logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Builds the path as sqlScriptDir + "output/" + database type name +
     * "_common_procedure_mdata.xml". It depends on sqlScriptDir already ending in a separator, and
     * a load failure is only logged.
     */
    public static void initSPMetaData(){
        try{
            String dbname = ConnectionUtil.getDatabaseTypeName();
            SPMetaData.loadMetaDataXml(sqlScriptDir+"output/"+dbname+"_common_procedure_mdata.xml");
        }catch(Exception e){
             logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try{
            // Shares one try with the next line, so if reading the version throws, proccesGroupID
            // is left unset.
            getNTBuildVersion();
            ConnectionUtil.proccesGroupID = "0";
        } catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(),e);
        }

        SetupConfig.PRODUCT_NAME = "NETTRADE";
        String ntTransDir=ntHome+"Transactions";
        NetTradeUtil.setNetTradeTransactionDir(ntTransDir);
        // Settings must be loaded before the later steps; checkUUID reads CmnlUtil.PEER_LIC_NO and
        // printNetTradeProperties logs what these steps set.
        updateDynamicProperties();
        initSPMetaData();
        isVersionUpdated();
        initDataSync();
        initStockSync();
        getNTServicePort();
        getregPort();
        
        WindowsUUIDUtil wu=new WindowsUUIDUtil();

        // The validation result is only logged; init continues whatever it returns.
        Boolean uuidValidation= wu.checkUUID(getUUIDFromWMIC(), getUUIDFromConfig(),getSAMUrlFromConfig(),CmnlUtil.PEER_LIC_NO);
        wu=null;
        logger.log(Level.INFO,"uuidValidation status : " + uuidValidation.toString());
      
        printNetTradeProperties();
    }

    /**
     * Reads the first shop_mast row; ext_verid falls back to '0' when null. With no row, both
     * version fields keep their empty defaults. Exceptions are rethrown to init after the result
     * set is closed.
     */
    public void getNTBuildVersion() throws Exception{
    ResultSet rs = null;
        try{
            rs = DatabaseUtil.getResultSet("select nt_ver,ifnull(ext_verid,'0') ext_verid from shop_mast");
            if(rs.next()){
                NT_MAIN_VERSION = rs.getString("nt_ver");
                NT_RADICAL_VERSION = rs.getString("ext_verid");
            }
        }catch (Exception ex) {
            throw ex;}finally
            {
                if(rs != null)
                    DatabaseUtil.closeResultSet(rs);
          }
     }

    /**
     * A missing resource makes getResourceAsStream return null, so load throws; that is logged and
     * ntbuilddate keeps its default. A missing build.datetime key sets ntbuilddate to null.
     */
    public void getBuildVersionNumber(){
        Properties aprop = new Properties();
        Properties bprop = new Properties();
        InputStream ios = null;
        try{
            ios = this.getClass().getResourceAsStream("/com/rennero/nettrade/build.properties");
            bprop.load(ios);
            ntbuilddate = bprop.getProperty("build.datetime");
          }catch(Exception e){
            logger.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
          }finally{
           if(ios!=null)
           try{
               ios.close();
           }catch(Exception e){logger.log(Level.SEVERE, e.getMessage(), e);}
              aprop.clear();aprop=null;bprop.clear();bprop=null;
          }
    }

    /**
     * Public and static so NetTradeConfiguration's initconfig command can re-read the settings at
     * runtime. A failure at any query skips all later settings and is logged at INFO.
     */
    public static void updateDynamicProperties(){
        Connection con=null;
        ResultSet rso=null;
        try{
            con = ConnectionUtil.getConnection();
            CmnlUtil.isProxyEnabled();
            CmnlUtil.setPeerGroupIdentity();
            CmnlUtil.setDirectoryInfo();
            rso = DatabaseUtil.getResultSet(con,"select isnull(url,'peer.example') url from transconfig where transfer_type='C'");
            if(rso.next()){
                CmnlUtil.PEER_GROUP_SITE=rso.getString("url");
            }
            rso.close();rso=null;
            StringBuilder sb=new StringBuilder();
            sb.setLength(0);
            sb.append("select nc_tran_type,isnull(nc_tran_slno,'0') nc_tran_slno,isnull(nc_tran_entry,'') nc_tran_entry from nt_config where nc_tran_type in ");
            sb.append(" ('WEBPORT','HTTP_PROXY_HOST','HTTP_PROXY_PORT','FTPTIMEOUT','FILESPLITCOUNT')");
            rso = DatabaseUtil.getResultSet(con,sb.toString());
            // Each row sets one CmnlUtil or FileTransactionUtil value. Empty proxy entries leave
            // the previous value. FTPTIMEOUT and FILESPLITCOUNT apply only when positive, and a
            // null slno becomes '0' in the query and is skipped. A non-numeric slno throws and
            // aborts the rest of the method.
            while(rso.next()){
                if("HTTP_PROXY_HOST".equals(rso.getString("nc_tran_type"))){
                   if(rso.getString("nc_tran_entry")!=null && rso.getString("nc_tran_entry").length()>0){
                    CmnlUtil.PROXY_HOST=rso.getString("nc_tran_entry");
                   }
                }else if("HTTP_PROXY_PORT".equals(rso.getString("nc_tran_type"))){
                    if(rso.getString("nc_tran_entry")!=null && rso.getString("nc_tran_entry").length()>0){
                        CmnlUtil.PROXY_PORT=rso.getString("nc_tran_entry");
                     }
                }else  if("WEBPORT".equals(rso.getString("nc_tran_type"))){
                    if(rso.getString("nc_tran_slno")!=null){
                     CmnlUtil.PEER_GROUP_PORT=Integer.parseInt(rso.getString("nc_tran_slno"));
                    }
                 }else  if("FTPTIMEOUT".equals(rso.getString("nc_tran_type"))){
                     if(Integer.parseInt(rso.getString("nc_tran_slno"))>0){
                      CmnlUtil.CONNECT_TIMEOUT=Integer.parseInt(rso.getString("nc_tran_slno"));
                     }
                 }else  if("FILESPLITCOUNT".equals(rso.getString("nc_tran_type"))){
                     if(Integer.parseInt(rso.getString("nc_tran_slno"))>0){
                      FileTransactionUtil.maxFileCount=Integer.parseInt(rso.getString("nc_tran_slno"));
                     }
                 }
                
            }

            rso.close();rso=null;
            rso=DatabaseUtil.getResultSet(con,"select sw_ver,edition from shop_mast");
            if(rso.next()){
                dbYear=rso.getString("sw_ver");
                chkEdition=rso.getString("edition");
                // Edition "1" maps to DE/RAYMEDI and "3" to RPOS6/MEDISHOPDB. "5" gives RPOS7 for
                // both fields. Any other edition, e.g. "2", gives product RPOS7 and the fixed "Not
                // Able To Get Base Schema" text as schema.
                BackUpValidator.baseProduct = "1".equalsIgnoreCase(chkEdition)?"DE":"3".equalsIgnoreCase(chkEdition)?"RPOS6":"RPOS7";
                BackUpValidator.baseSchema = "1".equalsIgnoreCase(chkEdition)?"RAYMEDI":"3".equalsIgnoreCase(chkEdition)?"MEDISHOPDB":"5".equalsIgnoreCase(chkEdition)?"RPOS7":"Not Able To Get Base Schema";
                BackUpValidator.financialyear = dbYear;
            }
            rso.close();rso = null;
            // Only edition "1" posts each company. Every 'C' is removed from the code, so "C012"
            // with dbYear "2324" posts "012_2324" with code "012".
            if("1".equals(chkEdition)){
            rso=DatabaseUtil.getResultSet(con,"select distinct replace(cmpcode,'C','') cmpcode from raymedi.dbo.companymast");
                while(rso.next()){
                    String cmpCode = rso.getString("cmpcode");
                    String companyWithTranYear = cmpCode + "_" + dbYear;
                    NTCustomProcessDataImpl.doDNSPost(companyWithTranYear, cmpCode);
                }
                rso.close();rso=null;
             }
             isHQActive = DatabaseUtil.isRecordExists(con,"select CODE from ftp_settings where ptype in ('H','SC') and reg_status='R'");
         }catch(Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }finally{
            // Closes whichever result set is still open (null after a normal run) and then the
            // connection.
            DatabaseUtil.closeStatement(rso);
            DatabaseUtil.closeConnection(con);
        }

    }

   /**
    * Public and static because processBackupRequest reruns it before each HQ backup. The
    * BackUpValidator setters run in this order on one connection before cronInit.
    */
   public static void initDataSync(){
        Connection con = null;
        BackUpValidator bv = new BackUpValidator();
        try{
            con = ConnectionUtil.getConnection();
            bv.isHeadQuartersExists(con);
            bv.setPOSTableVersion(con); 
            bv.setTranYear(con);
            bv.setOutletLicense(con);
            bv.isBunProcessCheck(con);
            bv.cronInit();
     con.close();
        }catch (Exception e) {
            logger.log(Level.SEVERE,e.getMessage(), e);
        }finally{
            try {
                DatabaseUtil.closeConnection(con);
            } catch (Exception ee) {
                logger.log(Level.SEVERE,ee.getMessage(), ee);
            }
        }

    }
   /**
    * Sets the HQ and outlet-license state on a BackUpValidator first, then runs the cron
    * initialization of HQItemStockSync.
    */
   public static void initStockSync(){
       Connection con = null;
       BackUpValidator bv = new BackUpValidator();
       HQItemStockSync stkSync=new HQItemStockSync();
       try{
           con = ConnectionUtil.getConnection();
           bv.isHeadQuartersExists(con);
           bv.setOutletLicense(con);
           stkSync.cronInit();
    con.close();
       }catch (Exception e) {
           logger.log(Level.SEVERE,e.getMessage(), e);
       }finally{
           try {
               DatabaseUtil.closeConnection(con);
           } catch (Exception ee) {
               logger.log(Level.SEVERE,ee.getMessage(), ee);
           }
       }

    }
   /**
    * Called last in init, so it logs the values after every earlier step has run or failed.
    */
   private static void printNetTradeProperties(){
    logger.log(Level.INFO, "==============  NetTrade Properties ===============");
    logger.log(Level.INFO, "NetTrade Home : "+ntHome);
    logger.log(Level.INFO, "NetTrade Java Home : "+ntJavaHome);        
    logger.log(Level.INFO, "CHKEDITION : "+chkEdition);
    logger.log(Level.INFO, "DBYEAR : "+dbYear);
    logger.log(Level.INFO, "ISHQACTIVE : "+isHQActive);
    logger.log(Level.INFO, "BASE PRODUCT : "+BackUpValidator.baseProduct);
    logger.log(Level.INFO, "BASE SCHEMA : "+BackUpValidator.baseSchema);
    logger.log(Level.INFO, "FINANCIAL YEAR : "+BackUpValidator.financialyear);
    logger.log(Level.INFO, "POS TABLE VERSION : "+BackUpValidator.posTableVersion);
    logger.log(Level.INFO, "NT Service PORT : "+NT_service_port);
    logger.log(Level.INFO, "Reg Port : "+regPort);
    logger.log(Level.INFO, "Device UUID : "+SetupConfig.deviceUUID);
    CmnlUtil.printDetails();
       

    }

    /**
     * Acts only when a registered HQ/SC row exists and the AFTERERPPATCH flag is 1. It then sends
     * outbound master 900418, parsed as masterId "900418" with PARAM_MASTER_ID=900418.
     */
    private void isVersionUpdated(){
       Connection con=null;
       try{
       con = ConnectionUtil.getConnection();
        if(DatabaseUtil.isRecordExists(con,"select code from ftp_settings where ptype in ('H','SC') and reg_status='R'")){
            if(DatabaseUtil.isRecordExists(con,"Select nc_tran_slno  from nt_config where nc_tran_type='AFTERERPPATCH' and nc_tran_slno=1")){
                NetTradeConfiguration tigobj=new NetTradeConfiguration();
                if (tigobj.sendOutboundTransaction(null, "900418 PARAM_MASTER_ID=900418")) { // else re-sent at the next start
                    DatabaseUtil.executeQuery(con,"update nt_config set nc_tran_slno=0 where nc_tran_type='AFTERERPPATCH'");
                }
            }
        }
       }catch(Exception e){
           logger.log(Level.INFO, e.getMessage(), e);
       }finally{
           if(con!=null){
               DatabaseUtil.closeConnection(con);
           }
       }
    }

    /**
     * Returns "" when the INI read throws; the callers treat "" as an absent value.
     */
    private String getValueFromINI(String filename,String key){
         try{
             IniUtil iu=new IniUtil();
             return iu.getValue(filename, key);
         }catch(Exception ex){
            logger.log(java.util.logging.Level.SEVERE, ex.getMessage(), ex);
            return "";
         }
    }

    private void getNTServicePort(){
       // Falls back to 7070 when the Port key yields an empty string.
       NT_service_port = getValueFromINI(ntHome+"\\conf.ini","Port");
       if(NT_service_port.equals("")){
           NT_service_port = "7070";
       }
    }

    private void getregPort(){
       // Falls back to 6565 when RegPort yields an empty string.
       regPort = getValueFromINI(ntHome+"\\conf.ini","RegPort");
       if(regPort.equals("")){
           regPort = "6565";
       }
    }
    
    private String getUUIDFromConfig(){
       return getValueFromINI(ntHome+"\\lic_config.ini","HDDID");

    }

    private String getSAMUrlFromConfig(){
       return getValueFromINI(ntHome+"\\localdata.ini","GFTSERVER");
    }


    /**
     * Returns "" on failure, so checkUUID then receives an empty device UUID.
     */
    private String getUUIDFromWMIC(){
        try{
          WindowsUUIDUtil wu=new WindowsUUIDUtil();
          return wu.getUUIDFromDevice();
        }catch(Exception e){
            logger.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
            return "";
         }
    }

}
