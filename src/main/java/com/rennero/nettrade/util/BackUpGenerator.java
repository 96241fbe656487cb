/*
 * Quartz job that builds a zipped data backup of the local POS databases and queues it for
 * outbound upload. takeBackup runs a chain of guards (lock held, restore flag, patch flag,
 * validator result, pending upload), then, under a static ReentrantLock, loads the product's
 * schema map from backup.properties once and fills a fresh WebMacro Context with schema names and
 * row-version bounds. insertBackupInfo takes the map returned by callHQWebService, records a row
 * in ERP_OB_BKP_INFO and keeps its generated key as uniqueId. generateData renders each
 * pos_table_hdr SELECT_SQL against the context, writes each non-empty result to a '?'-separated
 * CSV, deflates all of them into one .csd archive, queues it and marks the info row done or
 * failed. Timestamps, flags, uniqueId and BackUpInfo are static and overwritten per run, and later
 * steps read context keys set by earlier ones, so the call order in takeBackup matters.
 */
package com.rennero.nettrade.util;

import au.com.bytecode.opencsv.CSVWriter;

import com.rennero.common.fw.comm.communication.FileTransactionUtil;
import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.nettrade.servlet.InitNetTradeServlet;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.webmacro.Context;
import org.webmacro.Template;
import org.webmacro.WM;
import org.webmacro.WebMacro;
import org.webmacro.engine.StringTemplate;

/**
 * The Class BackUpGenerator to Generate to Backup data. Runs as a Quartz Job.
 *
 */
public class BackUpGenerator implements Job {

    /**
     * Shared by every instance; initLog attaches a per-run FileHandler to this logger and closeLog
     * closes its handlers when the run ends.
     */
    private static final Logger logger = Logger.getLogger("BackUpGenerator.class");
    private static final String fs = System.getProperty("file.separator");
    /**
     * Set by setBackupDirectory; generateData writes its CSV and .csd files here, so
     * setBackupDirectory must run first.
     */
    private String NTTransActionPath = null;
    /**
     * Holds the log folder and is then reassigned to the full log file path; closeLog treats null
     * as a sign that initLog never ran on this instance.
     */
    private String logDir = null;
    /**
     * Chunk size in bytes used when copying each CSV into the zip.
     */
    private static final int BUFFER = 4096;
    /**
     * Key returned by the ERP_OB_BKP_INFO insert in insertBackupInfo; reused in file names, the
     * status UPDATE WHERE clauses and TRANS_REF_NO. Being static, it keeps its last value until
     * the next insert.
     */
    private static int uniqueId = 0;
    /**
     * Static, so all job instances share it; isBackupInProgress tests it to turn away a second
     * run.
     */
    private static ReentrantLock backupSyncLock = new ReentrantLock();
    private static String logString = null;
    private static String hqbackuprequestid = null;
    /**
     * Static map refilled by getBackupInfo on each run; its values may hold $(...) placeholders
     * that are resolved against the context when each row is inserted.
     */
    private static HashMap<String, String> BackUpInfo = new HashMap<String, String>();
    /**
     * Lower row-version bounds for the base, audit and tracking databases: "0" for a complete
     * backup or taken from the response for a period backup. insertBackupInfo resets them to null
     * each run, and generateData uses them to restore the context after a full-sync table has set
     * its bound to "0".
     */
    private static String dbFromTs = null;
    private static String audFromTs = null;
    private static String tracFromTs = null;
    /**
     * Set by checkIfPatchApplied when hq_patch_timestamp has any row; it widens the table query to
     * unsynced tables and queues clean-up statements.
     */
    private static boolean afterPatch = false;
    /**
     * Formatted sdf_time strings stored in backup_info; insertBackupInfo sets them to "" at the
     * start of each run.
     */
    private String dataStartTime = null;
    private String dataEndTime = null;
    /**
     * Written to backup_info as BACKUP_SCHEDULE_TIME; this class never assigns it beyond the empty
     * default.
     */
    public static String backupScheduleTime = "";
    private BackUpValidator bv = new BackUpValidator();
    /**
     * Set even when backUpPropertiesInitilization returns null, so a null map is kept for later
     * runs and generation is skipped each time without re-reading the file.
     */
    private static boolean isInitialized = false;
    /**
     * Updated from TRAC_ENABLED and AUDIT_ENABLED in the response; each stays true unless the
     * field is exactly "0", and each filters the table list in generateData.
     */
    private static boolean isTracEnabled = true;
    private static boolean isAuditEnabled = true;

    /**
     * Context key to property value, with the product prefix stripped from each key; keys
     * containing TOTS hold a database name that webMacroInitilization turns into a row version.
     */
    private static HashMap<String, String> BackUpSchema = null;

    /**
     * The date form is used in the .csd name after its dashes are removed, the seconds form for
     * backup_info times, and the compact form for log file names; Locale.US keeps the digits
     * ASCII.
     */
    private static final SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat sdf_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SimpleDateFormat sdf_longtime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    /**
     * HQ is the fallback whenever the party lookup fails; SCM adds the MFRCODE lookup and the
     * recompute step.
     */
    private static enum PartyType {

        HQ, SCM
    }

    /**
     * This method to Initilization the Backup Properties and Helps to execute
     * Backup process based on the Install Type
     */
    public void takeBackup(String sentType) {
        PartyType partyType = getPartyType();
        logger.log(Level.INFO, " The party type is " + partyType);

        // Any thread holding backupSyncLock makes this run stop with an informational notice
        // rather than an error.
        if (isBackupInProgress()) {
            logger.log(Level.INFO, "Backup already is in progress");
            notifyNetTrade('I', "HQ Datasync : Already in progress", null);
            return;
        }

        // The restore check applies only to HQ parties; a true result stops the run with an error
        // notice.
        if (partyType == PartyType.HQ && posDataRestoreCheck()) {
            logger.log(Level.INFO, "Backup Generation failed : POS DB Restored");
            notifyNetTrade('E', "HQ Datasync backup error : POS DB Restored", null);
            return;
        }

        // getPartyType only returns HQ or SCM, so this patch check runs for every party.
        if ((partyType == PartyType.HQ || partyType == PartyType.SCM) && isPatchIsinProgress()) {
            logger.log(Level.INFO, "Backup generation skipped due to outlet patch is inprogress");
            notifyNetTrade('I', "Backup generation skipped due to outlet patch is inprogress", null);
            return;
        }

        // Reads the validator's static result; any value other than true stops the run, and the
        // error code is put in the notice.
        if (BackUpValidator.isResult != true) {
            logger.log(Level.INFO, "Backup Generation Failed : " + BackUpValidator.isErrorCode);
            notifyNetTrade('E', "HQ Datasync backup error : " + BackUpValidator.isErrorCode, null);
            return;
        }

        // The schema map is read from disk only on the first run that gets this far.
        if (!isInitialized) {
            BackUpSchema = backUpPropertiesInitilization();
            isInitialized = true;
        }

        try {
            // The lock is taken inside try so that the finally always releases it, including on
            // the early return for a pending backup.
            backupSyncLock.lock();
            // A pending outbound record means the previous archive has not been sent, so the run
            // stops before any info row is inserted.
            if (checkPendingBackup()) {
                logger.log(Level.INFO, "Backup not taken as previous backup is not uploaded");
                notifyNetTrade('I', "HQ Datasync not taken : Previous backup is not uploaded", null);
                return;
            }

            notifyNetTrade('I', "HQ Datasync started", null);
            initLog();
            // A new engine and context per run; every $(...) placeholder in the SQL below resolves
            // against this context.
            WebMacro wm = new WM();
            Context context = wm.getContext();
            context.put("sent_type", sentType);
            if (BackUpSchema != null) {
                // Order matters: the archive statements run first, webMacroInitilization then sets
                // BASE_SCHEMA and the TOTS bounds that insertBackupInfo reads, insertBackupInfo
                // sets backUpRequestType used by setBackupDirectory, and it also sets the MFRCODE
                // and DBFROMTS values the recompute reads.
                performStockArchive(context);
                webMacroInitilization(BackUpSchema, wm, context);
                // A false result means the response was not OK or an exception occurred; an info
                // row has still been inserted in that case, but no files are produced.
                if (insertBackupInfo(partyType, context, wm)) {
                    setBackupDirectory();
                    if (partyType == PartyType.SCM) {
                        performReComputeProcess(context);
                    }
                    generateData(partyType, context, wm);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            // String.valueOf turns a null message into "null"; an "invalid column" SQL error is
            // reported as a schema mismatch that calls for the POS patch.
            if (String.valueOf(e.getMessage()).toLowerCase().contains("invalid column")) {
                notifyNetTrade('E', "POS is not compatible with HQ,Kindly apply POS Patch.", null);
            } else {
                notifyNetTrade('E', "HQ Datasync exception : " + e.getMessage(), null);
            }

        } finally {
            // Runs on every path that entered the try, so the trigger time is updated even when a
            // pending backup stopped the run.
            backupSyncLock.unlock();
            closeLog();
            bv.updateTriggerTime();
        }

    }

    private PartyType getPartyType() {
        Connection con = null;
        String type = null;
        try {
            con = ConnectionUtil.getConnection();
            // Only a PTYPE of SC, ignoring case, maps to SCM. Any other value, or any exception
            // such as a NullPointerException when the lookup yields null, ends at the HQ return
            // below.
            type = DatabaseUtil.getString(con, "SELECT PTYPE FROM FTP_SETTINGS WHERE PTYPE IN ('H','SC') AND REG_STATUS='R'");
            if (type.equalsIgnoreCase("SC")) {
                return PartyType.SCM;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception" + e);
        } finally {
            if (con != null) {
                try {
                    con.close();
                    con = null;
                } catch (Exception se) {
                    logger.log(Level.SEVERE, "Exception while closing connection", se);
                }
            }
        }
        return PartyType.HQ;
    }

    private void performReComputeProcess(Context context) {
        Connection con = null;
        try {
            con = DatabaseUtil.getConnection();
            String mfrCode = (String) context.get("MFRCODE");
            String dbFromts = (String) context.get("DBFROMTS");
            // Runs the recompute procedure with the manufacturer code and the base from-bound,
            // which is "0" for a complete backup. Errors are only logged, so generation continues.
            String query = "EXEC rpos7.dbo.SB_SCM_RECOMPUTE ?,?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setEscapeProcessing(true);
            ps.setString(1, mfrCode);
            ps.setString(2, dbFromts);
            ps.executeUpdate();
            logger.log(Level.INFO, "The value of mfrcode is :" + mfrCode + " & the value of dbFromts is :" + dbFromts);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception :" + ex);
        } finally {
            if (con != null) {
                try {
                    con.close();
                    con = null;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in close connection", e);
                }
            }
        }
    }

    private void performStockArchive(Context context) {
        Connection con = null;
        ResultSet rs = null;
        try {
            con = DatabaseUtil.getConnection();
            String proclist = null;
            // Each pos_table_hdr row with is_arch = 2 holds a statement in SELECT_SQL that is
            // executed as an update here; generateData later excludes these rows with is_arch <>
            // 2. A failure is logged and the backup goes on.
            proclist = "SELECT TABLE_ID,SELECT_SQL FROM nettrade.dbo.pos_table_hdr where is_arch = 2";
            rs = DatabaseUtil.getResultSet(con, proclist);
            while (rs.next()) {
                PreparedStatement ps = con.prepareStatement(rs.getString("SELECT_SQL"));
                ps.setEscapeProcessing(true);
                ps.executeUpdate();
            }
            logger.log(Level.INFO, "The procedures are called and closing stock values are updated in archival table in POS ");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception :" + ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in close connection", e);
                }
            }
            if (con != null) {
                try {
                    con.close();
                    con = null;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in close connection", e);
                }
            }
        }
    }

    private void initLog() {

        try {
            logDir = InitNetTradeServlet.ntHome + fs + "HQUpdateClient";
            File f2 = new File(logDir + fs + "log");
            if (!f2.exists()) {
                f2.mkdirs();
            }
            // The file name is outletId_yyyyMMddHHmmss.log, so each run gets its own file; the
            // handler sits on the static logger, so all messages go there until closeLog.
            logDir = logDir + fs + "log" + fs + BackUpValidator.outletId + "_" + getLongTime() + ".log";
            FileHandler handler = new FileHandler(logDir);
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
    }

    private void closeLog() {
        try {
            if (logDir == null) {
                return;
            }
            // Closes every handler attached to this logger, not only the one added by initLog.
            for (Handler h : logger.getHandlers()) {
                h.close(); //must call h.close or a .LCK file will remain.
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in closeLog", e);
        }
    }

    private void webMacroInitilization(HashMap<String, String> schemaInformation, WebMacro wm, Context context) throws Exception {
        Connection con = null;
        ResultSet rs = null;
        String baseProduct = BackUpValidator.baseProduct;
        try {
            //Populate Transaction Year And Base Schema
            if ("DE".equalsIgnoreCase(baseProduct)) {
                context.put("TRAN_YEAR", BackUpValidator.financialyear);
                context.put("BASE_SCHEMA", ("RAYMEDI" + BackUpValidator.companyCode.replace("C", "")) + "_" + BackUpValidator.financialyear);
            } else {
                context.put("TRAN_YEAR", BackUpValidator.financialyear);
                context.put("BASE_SCHEMA", BackUpValidator.baseSchema);
            }
            //Replacing WebMacro With Properties File Values Before Generation Start
            for (Map.Entry<String, String> entry : schemaInformation.entrySet()) {
                String value = entry.getValue();
                // Only for DE are the property values treated as templates, so they can use the
                // TRAN_YEAR and BASE_SCHEMA keys set just above; other products use the values as
                // written.
                if ("DE".equalsIgnoreCase(BackUpValidator.baseProduct)) {
                    value = replacingWebMacroStatement(entry.getValue(), wm, context);
                }
                String key = entry.getKey();
                // A TOTS value names a database; it is replaced by MIN_ACTIVE_ROWVERSION() minus
                // 1, one less than the lowest active row version, so rows of still-open
                // transactions fall above this upper bound. A null or "0" result aborts the whole
                // backup through the exception.
                if (key.contains("TOTS")) {
                    con = getMSSQLConnection("localhost", value);
                    rs = DatabaseUtil.getResultSet(con, "SELECT MIN_ACTIVE_ROWVERSION()-cast(1 as bigint)");
                    if (rs.next()) {
                        if (rs.getString(1) == null || "0".equalsIgnoreCase(rs.getString(1))) {
                            throw new Exception("Either TimeStamp Value Is Null (OR) Zero ::: For BaseProduct" + baseProduct + " For Schema:::" + value + "");
                        } else {
                            context.put(key, rs.getString(1));
                        }
                    }
                    // Closed on each pass, so the finally only has something to close when a pass
                    // fails part way.
                    rs.close();
                    rs = null;
                    con.close();
                    con = null;
                } else {
                    context.put(key, value);
                }
            }
            // The lowercase key holds the year already wrapped in single quotes for direct use in
            // SQL, unlike TRAN_YEAR.
            context.put("tran_year", "'" + BackUpValidator.financialyear + "'");
            logger.log(Level.INFO, "Backup properties : {0}", context.toString());
        } finally {
            DatabaseUtil.closeStatement(rs);
            DatabaseUtil.closeConnection(con);
        }
    }

    private HashMap<String, String> backUpPropertiesInitilization() {
        HashMap<String, String> SchemaObject = new HashMap<String, String>();

        try {
            Properties properties = new Properties();
            String propertyFilePath = InitNetTradeServlet.webDir + fs + ".." + fs + "dev_help" + fs + "properties" + fs + "backup.properties";
            logger.log(Level.INFO, "Property File Path : " + propertyFilePath);
            String getBase_Product = BackUpValidator.baseProduct.toUpperCase();
            properties.load(new FileInputStream(propertyFilePath));

            String getProduct_List = properties.getProperty("productlist");
            // This is a plain substring test on the whole productlist value, not a match against
            // its split items.
            if (getProduct_List.contains(getBase_Product)) {
                // <PRODUCT>.PARAM lists property names separated by commas; the regex removes
                // every "word." run to form the key, so "DE.DBTOTS" becomes key "DBTOTS" with the
                // value of property DE.DBTOTS, and "A.B.C" becomes "C".
                String[] collect_Param = properties.getProperty(getBase_Product + ".PARAM").split(",");
                for (int i = 0; i < collect_Param.length; i++) {
                    String temp = collect_Param[i].replaceAll("[A-Za-z0-9]+[.]", "");
                    SchemaObject.put(temp, properties.getProperty(collect_Param[i]));
                }
                return SchemaObject;
            } else {
                logger.log(Level.INFO, "Invalid product. Verify Backup properties file");
                notifyNetTrade('I', "HQ Datasync Error : Invalid product. Verify Backup properties file", null);
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        // Reached after an exception, such as a missing file or property; the map filled so far,
        // possibly empty and never null, is returned and generation goes ahead with it.
        return SchemaObject;
    }

    private Connection getMSSQLConnection(String ipAddress, String dbName) throws Exception {

        Connection mssqlconnection = null;
        try {
            // When a ConnectionURL setting exists, ConnectionUtil opens the connection and
            // ipAddress is not used; otherwise a jTDS URL is built with the shared port, instance
            // gft and the shared credentials. An exception is logged and null is returned, so
            // callers fail on their first use of it.
            if (CommonUtil.isNotNull(ConnectionUtil.getDBConfigProperty("ConnectionURL"))) {
                return ConnectionUtil.getConnection(dbName);
            }
            String baseconnectionurl = "jdbc:jtds:sqlserver://" + ipAddress + ":" + ConnectionUtil.db_portNo + ";DatabaseName=" + dbName + ";instance=gft";
            String driver = "net.sourceforge.jtds.jdbc.Driver";
            String username = ConnectionUtil.userName;
            String password = ConnectionUtil.password;

            Class.forName(driver);
            mssqlconnection = DriverManager.getConnection(baseconnectionurl, username, password);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return mssqlconnection;
    }

    private void generateData(PartyType partyType, Context context, WebMacro wm) throws Exception {
        Connection con = null;
        Statement stmt = null, stmtcsv;
        ResultSet rs = null, rs2csv = null;
        ResultSetMetaData rsmd = null;
        CSVWriter writer = null;
        PrintWriter pw = null;
        BufferedInputStream origin = null;
        FileInputStream fi = null;
        String updationQuery = null;
        String Remarks = null;

        // Name pattern outletId~requestType_yyyyMMdd_uniqueId.csd: outlet "O1", type "PERIOD" and
        // id 42 give "O1~PERIOD_<date>_42.csd".
        String csdFileName = BackUpValidator.outletId + "~" + BackUpValidator.backUpRequestType + "_" + getDate().replace("-", "") + "_" + uniqueId + ".csd";
        File csdFile = new File(NTTransActionPath + fs + csdFileName);
        File csvfilename = null;

        String tablename = null;
        long sizeInKB = 0;
        long starttime = 0, endtime = 0;
        long totalstart = 0, totalend = 0;
        long total_time_taken_mins = 0;
        ArrayList<String> queryList = new ArrayList<String>();
        try {
            if (!csdFile.exists()) {
                csdFile.createNewFile();
            }
            // FileOutputStream truncates a file of the same name left by an earlier run.
            FileOutputStream dest = new FileOutputStream(csdFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            String ResultSchema = null;
            // Every table query below runs on a connection to this rendered base schema.
            ResultSchema = replacingWebMacroStatement("$(BASE_SCHEMA)", wm, context);
            logger.log(Level.INFO, "Base Schema For Generation BackUp Is{0}", ResultSchema);
            logger.log(Level.INFO, "With CSD File Path{0}", csdFileName);
            con = getMSSQLConnection("localhost", ResultSchema);
            stmt = con.createStatement();
            totalstart = System.currentTimeMillis();
            // backup_info is rewritten before any table SQL runs.
            getBackupInfo(con, context, wm);
            StringBuilder poslist = new StringBuilder();
            poslist.setLength(0);
            // isnull(IS_FULL_SYNC,1) makes a null count as incremental; only a stored 0 triggers a
            // full sync below.
            poslist.append(" SELECT a.TABLE_ID,a.TABLE_NAME,a.SCHEMA_NAME,a.SELECT_SQL,isnull(a.IS_FULL_SYNC,1) fullsync, ");
            poslist.append(" isnull(a.is_acc_arch,0) trac,isnull(a.is_arch,0) arch, isnull(a.tran_year,0) tranyear,isnull(a.auto_id,'') autoid,");
            poslist.append(" a.UNSYNC_SELECT_SQL FROM nettrade.dbo.pos_table_hdr a ");
            // After a patch, the inner join limits the list to non-archive, non-audit tables named
            // in unsynced_records, plus TRAC accounting-archive tables, table ids below 100, audit
            // tables with no auto_id, and plain archive tables.
            if (afterPatch) {
                StringBuilder unsyncRecordTables = new StringBuilder();
                unsyncRecordTables.setLength(0);
                unsyncRecordTables.append(" inner join ");
                unsyncRecordTables.append("(SELECT distinct aa.TABLE_ID,aa.TABLE_NAME FROM nettrade.dbo.pos_table_hdr aa ");
                unsyncRecordTables.append(" inner join (select distinct tblname from unsynced_records) bb on aa.table_name = bb.tblname ");
                unsyncRecordTables.append(" and isnull(aa.is_acc_arch,0)=0 and isnull(aa.is_arch,0)=0 where upper(aa.schema_name) not like '%AUD%' ");
                unsyncRecordTables.append(" union ");
                unsyncRecordTables.append(" SELECT distinct cc.TABLE_ID,cc.TABLE_NAME ");
                unsyncRecordTables.append(" FROM nettrade.dbo.pos_table_hdr cc ");
                unsyncRecordTables.append(" where cc.schema_name like '%TRAC%' and isnull(cc.is_acc_arch,0)=1 and isnull(cc.is_arch,0)=0 ");
                unsyncRecordTables.append(" union ");
                unsyncRecordTables.append(" SELECT distinct ee.table_id,ee.table_Name from nettrade.dbo.pos_table_hdr ee where ee.table_id < 100 ");
                unsyncRecordTables.append(" union ");
                unsyncRecordTables.append(" SELECT distinct ff.table_id,ff.table_Name from nettrade.dbo.pos_table_hdr ff where upper(ff.schema_name) like '%AUD%' and isnull(ff.auto_id,'')='' and ff.is_acc_arch = 0 and ff.is_arch=0 ");
                unsyncRecordTables.append(" union ");
                unsyncRecordTables.append(" SELECT distinct gg.table_id,gg.table_Name from nettrade.dbo.pos_table_hdr gg where gg.is_acc_arch = 0 and gg.is_arch=1 ");
                unsyncRecordTables.append(" ) T ");
                unsyncRecordTables.append(" on a.TABLE_ID = T.TABLE_ID ");
                poslist.append(unsyncRecordTables.toString());

                // These statements run only after the success update: they copy unsynced_records
                // into temp_unsynced_records in the base and TRACDB databases, empty the originals
                // and empty hq_patch_timestamp, so the next run finds afterPatch false.
                queryList.add("if exists(select table_name from information_schema.tables where table_name = 'temp_unsynced_records') drop table temp_unsynced_records");
                queryList.add("select * into temp_unsynced_records from unsynced_records");
                queryList.add("truncate table unsynced_records");
                queryList.add("if exists(select name from " + context.get("TRACDB") + ".dbo.sysobjects where xtype = 'U' and name='temp_unsynced_records') drop table " + context.get("TRACDB") + ".dbo.temp_unsynced_records");
                queryList.add("select * into " + context.get("TRACDB") + ".dbo.temp_unsynced_records from " + context.get("TRACDB") + ".dbo.unsynced_records");
                queryList.add("truncate table " + context.get("TRACDB") + ".dbo.unsynced_records");
                queryList.add("truncate table hq_patch_timestamp");
            }
            // Excludes rows handled by performStockArchive; under SQL comparison rules, a row with
            // a null is_arch also fails this test and is left out.
            poslist.append(" where 1=1 and a.is_arch <> 2 ");
            if (!isTracEnabled) {
                poslist.append(" and a.is_acc_arch <> 1 and upper(a.SCHEMA_NAME) not like '%TRAC%' ");
            }
            if (!isAuditEnabled) {
                poslist.append(" and upper(a.SCHEMA_NAME) not like '%AUD%' ");
            }
            // GEN_ORDER sets the order of the zip entries.
            poslist.append(" order by a.GEN_ORDER");
            logger.log(Level.INFO, "POS Table List query : " + poslist.toString());
            rs = stmt.executeQuery(poslist.toString());
            while (rs.next()) {
                boolean fullSync = false;
                String orgTsContext = null;
                String orgTsValue = null;
                tablename = rs.getString("TABLE_NAME");
                String selectsql = rs.getString("SELECT_SQL");
                int tableid = rs.getInt("TABLE_ID");
                String dbSchema = rs.getString("SCHEMA_NAME").toUpperCase();
                String autoid = rs.getString("autoid");
                logger.log(Level.INFO, "Generation Processing Starts For Table Name:" + tablename + "\n");

                // For a full sync, the from-bound of the table's database family (AUD, TRAC or
                // base) is set to "0" only while this table's SQL is rendered and is restored at
                // the fullSync block below; a reset of IS_FULL_SYNC is queued. A schema "X_AUD"
                // sets AUDFROMTS to "0" for that table alone.
                if (rs.getInt("fullsync") == 0) {
                    fullSync = true;
                    logger.log(Level.INFO, "Full table sync is generated");
                    queryList.add("update nettrade.dbo.POS_TABLE_HDR set IS_FULL_SYNC=1 where TABLE_ID=" + tableid);
                    if (dbSchema.indexOf("AUD") >= 0) {
                        orgTsContext = "AUDFROMTS";
                        orgTsValue = audFromTs;
                    } else if (dbSchema.indexOf("TRAC") >= 0) {
                        orgTsContext = "TRACFROMTS";
                        orgTsValue = tracFromTs;
                    } else {
                        orgTsContext = "DBFROMTS";
                        orgTsValue = dbFromTs;
                    }
                    context.put(orgTsContext, "0");
                    //if patch is applied then any tables other than configuration table having update and delete will be synced only for modified records.
                } else if (afterPatch && tableid > 100 && CommonUtil.isNotNull(autoid)) {
                    if (partyType == PartyType.SCM) {
                        // For SCM, the narrowing applies only under profile SCM_WITH_PRICE and
                        // only for tables with neither trac nor arch set; every other case uses
                        // UNSYNC_SELECT_SQL.
                        String profileName = DatabaseUtil.getString("SELECT PROP_VALUE FROM VIEW_SCM_PROPERTY WHERE PROP_NAME='PROFILE'");
                        if (profileName.equalsIgnoreCase("SCM_WITH_PRICE") && rs.getInt("trac") == 0 && rs.getInt("arch") == 0) {
                            selectsql += " and " + autoid + " in (select tbltsid from unsynced_records where tblname = '" + tablename + "' )";
                        } else {
                            selectsql = rs.getString("UNSYNC_SELECT_SQL");
                        }
                    } else {
                        if (rs.getInt("trac") == 0 && rs.getInt("arch") == 0) {
                            selectsql += " and " + autoid + " in (select tbltsid from unsynced_records where tblname = '" + tablename + "' )";
                        } else {
                            selectsql = rs.getString("UNSYNC_SELECT_SQL");
                        }
                    }
                }
                String sql = replacingWebMacroStatement(selectsql, wm, context);
                if (fullSync) {
                    fullSync = false;
                    context.put(orgTsContext, orgTsValue);
                }
                logger.log(Level.INFO, "sql = " + sql);
                stmtcsv = con.createStatement();
                rs2csv = stmtcsv.executeQuery(sql);
                // isBeforeFirst is false for an empty result, so no CSV file and no zip entry is
                // made for that table.
                if (!rs2csv.isBeforeFirst()) {
                    logger.log(Level.INFO, "No data available for table : " + tablename);
                } else {
                    rsmd = rs2csv.getMetaData();
                    // Name pattern table_uniqueId_tableid.csv, for example "ITEM_42_7.csv"; the
                    // zip entry gets the same base name.
                    csvfilename = new File(NTTransActionPath + fs + tablename + "_" + uniqueId + "_" + tableid + ".csv");
                    starttime = System.currentTimeMillis();
                    pw = new PrintWriter(csvfilename);
                    // The first line holds the quoted column type names; CSVWriter then writes the
                    // column names (the true argument) and the rows, using '?' as separator and
                    // '"' as quote.
                    writeDataType(rsmd, pw);
                    writer = new CSVWriter(pw, '?', '"');
                    writer.writeAll(rs2csv, true);
                    writer.close();
                    endtime = System.currentTimeMillis() - starttime;
                    // The integer division happens before the conversion to double: 125000 ms
                    // gives 5.0 seconds and 2.0 minutes.
                    double seconds = (endtime / 1000) % 60;
                    double minutes = (endtime / (60 * 1000)) % 60;
                    logger.log(Level.INFO, "Generation Processing Ends For Table Name:" + tablename + ":: is In MilliSeconds: " + endtime + "(ms) In Seconds " + seconds + " (secs) In Minutes " + minutes + " (mins)");
                    // zippingContent copies the CSV into an entry and then deletes the file;
                    // writer.close already closed pw, and closing a PrintWriter again has no
                    // effect.
                    zippingContent(out, fi, origin, csvfilename, tablename + "_" + uniqueId + "_" + tableid);
                    pw.close();
                }
                rs2csv.close();
                stmtcsv.close();
            }
            stmtcsv = null;
            rs2csv = null;
            out.closeEntry();
            out.close();
            long sizeInBytes = csdFile.length();
            sizeInKB = sizeInBytes / 1024;
            totalend = System.currentTimeMillis() - totalstart;
            // Keeps only the minutes within the hour: 3,720,000 ms is 62 minutes, and 62 % 60
            // gives 2.
            total_time_taken_mins = (totalend / (60 * 1000)) % 60;
            // Formats the whole duration: 125000 ms gives "2 min, 05 sec", which is also sent with
            // the completion notice.
            String backupTime = String.format("%d min, %02d sec", TimeUnit.MILLISECONDS.toMinutes(totalend), TimeUnit.MILLISECONDS.toSeconds(totalend) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalend)));
            sendData(csdFile.toString()); // queued before the synced records are cleared: a failure leaves them for the next backup
            //Update The Backup Generation Process Status
            updationQuery = "update nettrade.dbo.erp_ob_bkp_info set UPLOAD_ENDTIME=now(),TOTAL_TIME_TAKEN='" + total_time_taken_mins + "',BKP_STATUS='1'," + "AHD_FILE_NAME='" + csdFileName + "',AHD_FILE_PATH='" + csdFile.toString() + "',SIZE_IN_BYTES='" + sizeInKB + "' ";
            updationQuery += " ,REMARKS='Completed',IB_REMARKS='Completed-Sucessfully' where " + "sno='" + uniqueId + "'";
            // Marks row uniqueId with status 1; SIZE_IN_BYTES receives sizeInKB in whole
            // kilobytes, so 5000 bytes gives 4.
            DatabaseUtil.executeQuery(con, updationQuery);
            Remarks = "Completed-Successfully";
            // The queued IS_FULL_SYNC resets and patch clean-up run only after the success update,
            // so a failed run repeats them next time.
            if (queryList.size() > 0) {
                DatabaseUtil.executeQuery(con, queryList);
            }
            logger.log(Level.INFO, "Backup completed. Total time taken :{0}", backupTime);
            notifyNetTrade('I', "HQ Datasync completed", backupTime);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception", e);
            //Update The Backup Generation Status If Not Completed
            try {
                totalend = System.currentTimeMillis() - totalstart;
                total_time_taken_mins = (totalend / (60 * 1000)) % 60;
                Remarks = "Not-Completed ";
                updationQuery = "update nettrade.dbo.erp_ob_bkp_info set UPLOAD_ENDTIME=now(),TOTAL_TIME_TAKEN='" + total_time_taken_mins + "',BKP_STATUS='2',";
                updationQuery += "AHD_FILE_NAME='" + csdFileName + "',AHD_FILE_PATH='" + csdFile.toString() + "',SIZE_IN_BYTES='" + sizeInKB + "' ";
                updationQuery += " ,REMARKS='Not-Completed',IB_REMARKS='" + Remarks + " For Table Name:" + tablename + "' where " + "sno='" + uniqueId + "'";
                DatabaseUtil.executeQuery(con, updationQuery);
                logger.log(Level.SEVERE, "Error while generating data for {0} : " + tablename);
                logger.log(Level.SEVERE, stackTraceToString(e));
                if (csdFile.exists()) {
                    csdFile.delete();
                }
                throw e;
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception", e);
                // Overwrites IB_REMARKS with the patch advice or with the exception message,
                // quotes doubled, then rethrows to takeBackup.
                if (String.valueOf(e.getMessage()).toLowerCase().contains("invalid column")) {
                    updationQuery = "update nettrade.dbo.erp_ob_bkp_info set IB_REMARKS='POS is not compatible with HQ,Kindly apply POS Patch' where " + "sno='" + uniqueId + "'";
                } else {
                    updationQuery = "update nettrade.dbo.erp_ob_bkp_info set IB_REMARKS='" + String.valueOf(e.getMessage()).replaceAll("'", "''") + "' where " + "sno='" + uniqueId + "'";
                }
                DatabaseUtil.executeQuery(con, updationQuery);
                throw ex;
            }
        } finally {
            // The per-table statement and result set are closed inside the loop; only the list
            // query's objects and the connection are closed here.
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (con != null) {
                con.close();
                con = null;
            }
        }
    }

    private void getBackupInfo(Connection con, Context context, WebMacro wm) throws Exception {
        // Values are fixed strings or $(...) placeholders; each insert string is rendered against
        // the context, so a placeholder stores the current context value.
        BackUpInfo.put("BKP_TYPE", "$(BKP_TYPE)");
        BackUpInfo.put("BASE_SCHEMA", "$(BASE_SCHEMA)");
        BackUpInfo.put("OUTLET_ID", "$(OUTLET_ID)");
        BackUpInfo.put("tran_year", "'$(tran_year)'");
        BackUpInfo.put("FINANCIALYEAR", BackUpValidator.financialyear);
        BackUpInfo.put("DBFROMTS", "$(DBFROMTS)");
        BackUpInfo.put("DBTOTS", "$(DBTOTS)");
        BackUpInfo.put("AUDFROMTS", "$(AUDFROMTS)");
        BackUpInfo.put("AUDTOTS", "$(AUDTOTS)");
        BackUpInfo.put("TRACFROMTS", "$(TRACFROMTS)");
        BackUpInfo.put("TRACTOTS", "$(TRACTOTS)");
        BackUpInfo.put("retail_outlet_id", BackUpValidator.outletId);
        BackUpInfo.put("RETAIL_OUTLET_ID", BackUpValidator.outletId);
        BackUpInfo.put("sent_type", "$(sent_type)");
        BackUpInfo.put("DATA_START_TIME", dataStartTime);
        BackUpInfo.put("DATA_END_TIME", dataEndTime);
        BackUpInfo.put("BACKUP_SCHEDULE_TIME", backupScheduleTime);
        BackUpInfo.put("BACKUP_START_TIME", getTime());

        logger.log(Level.INFO, "BackUpInfo=" + BackUpInfo);

        Connection con2 = null;
        try {
            con2 = DatabaseUtil.getConnection();
            String Backupinfo = "";
            // The table is emptied and then gets one row per map entry; any failure is logged and
            // swallowed, so generation continues.
            DatabaseUtil.executeQuery(con2, "delete from nettrade.dbo.backup_info");
            for (Map.Entry<String, String> entry : BackUpInfo.entrySet()) {
                Backupinfo = "insert into nettrade.dbo.backup_info(PROP_NAME,PROP_VALUE)values('" + entry.getKey() + "','" + entry.getValue() + "')";
                Backupinfo = replacingWebMacroStatement(Backupinfo, wm, context);
                DatabaseUtil.executeQuery(con2, Backupinfo);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception", ex);
        } finally {
            if (con2 != null) {
                try {
                    con2.close();
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception", ex);
                }
            }
        }
    }

    private void writeDataType(ResultSetMetaData rsmd, PrintWriter pw) {
        try {
            // A '?' follows every column except the last, and a newline follows the last: INT,
            // VARCHAR, DATETIME gives "INT"?"VARCHAR"?"DATETIME" and a line break. With zero
            // columns nothing is written.
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                pw.write("\"" + rsmd.getColumnTypeName(i) + "\"");
                if (i <= rsmd.getColumnCount() - 1) {
                    pw.write("?");
                }
                if (i == rsmd.getColumnCount()) {
                    pw.write("\n");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    private static String replacingWebMacroStatement(String query, WebMacro wm, Context context) throws Exception {
        // Each call parses the string anew as a template and evaluates it against the context; it
        // serves whole SQL texts and single placeholders such as "$(BASE_SCHEMA)".
        Template template = new StringTemplate(wm.getBroker(), query);
        template.parse();
        return template.evaluateAsString(context);
    }

    private void setBackupDirectory() throws Exception {
        // The path ends with backUpRequestType, so insertBackupInfo must have set it. CSV files
        // left by an earlier run are deleted, while .csd files are kept.
        NTTransActionPath = InitNetTradeServlet.ntHome + fs + "HQUpdateClient" + fs + "HQUpdateData" + fs + BackUpValidator.companyCode + fs + BackUpValidator.hqPOSCode + fs + BackUpValidator.backUpRequestType;
        logger.log(Level.INFO, "Backup directory : {0}", NTTransActionPath);
        File f1 = new File(NTTransActionPath);
        if (!f1.exists()) {
            f1.mkdirs();
        }
        deleteFiles(f1.getAbsolutePath(), ".csv");
    }

    private void deleteFiles(String directoryName, String extension) {
        // Matches names by a plain, case-sensitive suffix; the results of delete are ignored.
        FilenameFilter filter = new ExtensionFilter(extension);
        File dir = new File(directoryName);
        String[] list = dir.list(filter);
        if (list.length == 0) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            File file = new File(directoryName, list[i]);
            file.delete();
        }
    }

    private String getDate() {
        // Each of these three helpers reads the current clock at the moment of the call.
        return sdf_date.format(Calendar.getInstance().getTime());
    }

    private String getTime() {
        return sdf_time.format(Calendar.getInstance().getTime());
    }

    private String getLongTime() {
        return sdf_longtime.format(Calendar.getInstance().getTime());
    }

    private void zippingContent(ZipOutputStream zip, FileInputStream fis, BufferedInputStream bis, File fname, String tblname) throws Exception {
        // The fis and bis arguments are overwritten at once, so the caller's values are never
        // read; the source CSV is deleted after it has been copied.
        zip.setMethod(ZipOutputStream.DEFLATED);
        byte[] data = new byte[BUFFER];
        fis = new FileInputStream(fname);
        bis = new BufferedInputStream(fis, BUFFER);
        ZipEntry entry = new ZipEntry(tblname + ".csv");
        zip.putNextEntry(entry);
        int count;
        while ((count = bis.read(data, 0, BUFFER)) != -1) {
            zip.write(data, 0, count);
        }
        bis.close();
        fis.close();
        boolean success = fname.delete();
        if (!success) {
            logger.log(Level.INFO, "Problem In Deletion Of File Having Name ::" + fname.toString());
        }
    }

    /**
     * This method to Insert Backup Information's to Database
     *
     */
    private boolean insertBackupInfo(PartyType partyType, Context context, WebMacro wm) throws Exception {
        Connection con = null;
        boolean errorcheck = true;
        try {
            con = ConnectionUtil.getConnection();
            // Resets the per-run static bounds and times before the response sets them again.
            dbFromTs = null;
            audFromTs = null;
            tracFromTs = null;
            String Reqtype = null;
            dataStartTime = "";
            dataEndTime = "";

            // Reads BASE_SCHEMA set by webMacroInitilization; when afterPatch is set, the request
            // type "afterpatch" is passed on.
            checkIfPatchApplied(context, con);
            if (afterPatch) {
                Reqtype = "afterpatch";
            }

            // backUpRequestType is taken from BACKUPTYPE before the status check, so directory and
            // file names use it whatever the status.
            HashMap<String, String> responseFromHQ = bv.callHQWebService(con, Reqtype, BackUpValidator.baseProduct, BackUpValidator.financialyear);
            logger.log(Level.INFO, "Hq Web Service Response:" + responseFromHQ.toString());
            BackUpValidator.backUpRequestType = responseFromHQ.get("BACKUPTYPE");
            context.put("OUTLET_ID", BackUpValidator.outletId);

            if ("OK".equalsIgnoreCase(responseFromHQ.get("STATUS")) && CommonUtil.isNotNull(responseFromHQ.get("STATUS"))) {
                isTracEnabled = !("0".equals(responseFromHQ.get("TRAC_ENABLED")));
                isAuditEnabled = !("0".equals(responseFromHQ.get("AUDIT_ENABLED")));
                // A complete backup starts every from-bound at "0", covering all row versions.
                if ("COMPLETE".equalsIgnoreCase(responseFromHQ.get("BACKUPTYPE"))) {
                    dbFromTs = "0";
                    audFromTs = "0";
                    tracFromTs = "0";
                    context.put("BKP_TYPE", "Complete");
                    context.put("BKP_STATUS", 0);
                    context.put("REMARKS", "InProgress");
                } else if ("PERIOD".equalsIgnoreCase(responseFromHQ.get("BACKUPTYPE"))) {
                    dbFromTs = escapeSqlLiteral(responseFromHQ.get("DBFROMTS"));
                    audFromTs = escapeSqlLiteral(responseFromHQ.get("AUDFROMTS"));
                    tracFromTs = escapeSqlLiteral(responseFromHQ.get("TRACFROMTS"));
                    if (!isTracEnabled) {
                        tracFromTs = "0";
                    }
                    dataStartTime = null;
                    PreparedStatement startPs = con.prepareStatement("select top 1 convert(varchar(19),isnull(upload_endtime,getdate()),21) from erp_ob_bkp_info where db_to_timestamp= ? order by  1 desc");
                    try {
                        startPs.setString(1, dbFromTs);
                        ResultSet startRs = startPs.executeQuery();
                        if (startRs.next()) {
                            dataStartTime = startRs.getString(1);
                        }
                        startRs.close();
                    } finally {
                        startPs.close();
                    }
                    if (!(CommonUtil.isNotNull(dataStartTime))) {
                        dataStartTime = getTime();
                    }
                    context.put("BKP_TYPE", "Period");
                    context.put("BKP_STATUS", 0);
                    context.put("REMARKS", "InProgress");
                }
                dataEndTime = getTime();
                context.put("DBFROMTS", dbFromTs);
                context.put("AUDFROMTS", audFromTs);
                context.put("TRACFROMTS", tracFromTs);
                // Overrides the TRACTOTS value taken from the properties when tracking is
                // disabled.
                if (!isTracEnabled) {
                    context.put("TRACTOTS", "0");
                }
            } else {
                // A status other than OK records the error text and returns false, and the finally
                // still inserts a failure row.
                logger.log(Level.INFO, "Status Message:" + responseFromHQ.get("STATUS"));
                logger.log(Level.INFO, "Error List:" + responseFromHQ.get("ERROR"));
                context.put("REMARKS", "Not-Completed");
                context.put("IB_REMARKS", escapeSqlLiteral(responseFromHQ.get("ERROR")));
                notifyNetTrade('I', responseFromHQ.get("ERROR"), null);
                errorcheck = false;
            }

            if (partyType == PartyType.SCM) {
                // SCM parties also need their manufacturer code for performReComputeProcess.
                String mfrCode = DatabaseUtil.getString(con, "SELECT FS_SCM_MFR_CODE FROM FTP_SETTINGS WHERE PTYPE='SC' AND REG_STATUS='R'");
                context.put("MFRCODE", mfrCode);
                logger.log(Level.INFO, " The mfrCode assigned in a Context :: " + mfrCode);
            }
        } catch (Exception e) {
            // The finally runs before this return takes effect, so a failure row is inserted even
            // after an exception.
            logger.log(Level.INFO, e.getMessage(), e);
            notifyNetTrade('E', "HQ Datasync exception : " + e.getMessage(), null);
            context.put("REMARKS", "Not-Completed");
            context.put("IB_REMARKS", "Exception Arised :" + String.valueOf(e.getMessage()).replaceAll("'", "''"));
            errorcheck = false;
            return errorcheck;//Return Exectuion Here If Any Exception Arises While http Call Execution.
        } finally {
            StringBuilder insertStatement = new StringBuilder();
            insertStatement.setLength(0);
            // Failure rows carry only outlet, start time and remarks, while success rows also
            // carry the type, every bound and the year; either way the generated key becomes
            // uniqueId.
            if (errorcheck != true) {
                insertStatement.append(" INSERT INTO ERP_OB_BKP_INFO (OUTLET_ID,UPLOAD_STARTTIME,REMARKS,IB_REMARKS) ");
                insertStatement.append(" VALUES(" + "'" + "$(OUTLET_ID)',");
                insertStatement.append("'now()'," + "'" + "$(REMARKS)',");
                insertStatement.append("'" + "$(IB_REMARKS)'" + ")");

                String macroReplacedQuery = replacingWebMacroStatement(insertStatement.toString(), wm, context);
                uniqueId = DatabaseUtil.executeQueryAuto(con, macroReplacedQuery);
                logger.log(Level.INFO, "Backup sequence id : " + uniqueId + "\nMacroReplaced Insert Query : " + macroReplacedQuery);

            } else {
                insertStatement.append(" INSERT INTO ERP_OB_BKP_INFO (OUTLET_ID,BKP_TYPE,UPLOAD_STARTTIME,UPLOAD_ENDTIME,DB_FROM_TIMESTAMP,DB_TO_TIMESTAMP,AUD_DB_FROM_TIMESTAMP,AUD_DB_TO_TIMESTAMP ");
                insertStatement.append(" ,TRAC_DB_FROM_TIMESTAMP,TRAC_DB_TO_TIMESTAMP,TRAN_YEAR,REMARKS,BKP_STATUS) VALUES('$(OUTLET_ID)','$(BKP_TYPE)','now()','now()' ");
                insertStatement.append(" ,'$(DBFROMTS)','$(DBTOTS)','$(AUDFROMTS)','$(AUDTOTS)','$(TRACFROMTS)','$(TRACTOTS)','$(TRAN_YEAR)','$(REMARKS)' ");
                insertStatement.append(" ,'$(BKP_STATUS)') ");

                String macroReplacedQuery = replacingWebMacroStatement(insertStatement.toString(), wm, context);
                uniqueId = DatabaseUtil.executeQueryAuto(con, macroReplacedQuery);
                logger.log(Level.INFO, "Backup sequence id : " + uniqueId + "\n MacroReplaced Insert Query : " + macroReplacedQuery);
            }
            if (con != null) {
                DatabaseUtil.closeConnection(con);
            }
        }
        return errorcheck;
    }

    private static String escapeSqlLiteral(String value) {
        // Doubles every single quote, so it's becomes it''s; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    private static String stackTraceToString(Throwable e) {
        // Only the stack frames are joined with newlines, with no message and no cause.
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    private static boolean isBackupInProgress() {
        // isLocked is true when any thread holds the lock, including the calling one.
        if (backupSyncLock.isLocked()) {
            return true;
        } else {
            return false;
        }
    }

    private void notifyNetTrade(char type, String message, String otherInfo) {
        try {
            // Format "ds=<type>~#~<message>", plus "~#~<otherInfo>" when that is a valid string:
            // 'I', "HQ Datasync completed" and "2 min, 05 sec" give "ds=I~#~HQ Datasync
            // completed~#~2 min, 05 sec". Errors are swallowed, so a notice never aborts a run.
            message = "ds=" + type + "~#~" + message;
            if (CommonUtil.isValidString(otherInfo)) {
                message += "~#~" + otherInfo;
            }

            CmnlUtil nettCmnlUtil = new CmnlUtil();
            nettCmnlUtil.notifyNetTrade(message);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception : " + e.getMessage());
        }
    }

    /**
     * Used by deleteFiles; accepts a name only when it ends with the given suffix.
     */
    class ExtensionFilter implements FilenameFilter {

        private String extension;

        public ExtensionFilter(String extension) {
            this.extension = extension;
        }

        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(extension));
        }

    }

    private void sendData(String csdFile) throws Exception {
        try {
            FileTransactionUtil ftu = new FileTransactionUtil();
            HashMap<String, String> param = new HashMap<String, String>();
            // TRANS_REF_NO ties the queued archive to the info row, and the transaction id matches
            // the one checkPendingBackup looks for; the company code has every 'C' removed. A
            // failure is rethrown so that generateData records the row as failed.
            param.put("TRANS_TYPE", "CSD");
            param.put("TRANS_ID", "110001");
            param.put("COMPANY_CODE", BackUpValidator.companyCode.replace("C", ""));
            param.put("BRANCH_ID", BackUpValidator.hqPOSCode);
            param.put("FILE_NAME", csdFile);
            param.put("SEND_PENDING", "true");
            param.put("PROCESS_GROUP_ID", "0");
            param.put("TRANS_REF_NO", "" + uniqueId);
            ftu.putOutbound(param);
        } catch (Exception e) {
            logger.log(Level.INFO, "File sending exception ", e);
            throw e;
        }
    }

    private boolean checkPendingBackup() throws Exception {
        Connection con = null;
        try {
            con = ConnectionUtil.getConnection();
            StringBuilder qry = new StringBuilder();
            qry.setLength(0);
            // Blocks a new backup while any outbound record with status 'P' exists for this
            // branch, company and the transaction id used by sendData.
            qry.append("select 'x' from comm_outbound_trans where cot_contact_id = '").append(BackUpValidator.hqPOSCode).append("' and cot_company_code='");
            qry.append(BackUpValidator.companyCode.replace("C", "").trim()).append("' and cot_status = 'P' and ctm_trans_id =110001");
            logger.log(Level.INFO, "Qurery for checking pending Backup " + qry.toString());
            return DatabaseUtil.isRecordExists(con, qry.toString());
        } finally {
            DatabaseUtil.closeConnection(con);
        }
    }

    /**
     * Quartz entry point; scheduled runs always pass "Scheduled", which takeBackup stores in the
     * context as sent_type.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.log(Level.INFO, "HQ Backup Sync Going To Start.....");
        takeBackup("Scheduled");
    }

    private void checkIfPatchApplied(Context context, Connection con) {
        ResultSet rs = null;
        try {
            // Starts false, so a missing table or any query error leaves the incremental paths
            // off.
            afterPatch = false;
            //check for patch timestamp table
            String query = "select DB_NAME,AFTER_PATCH_TS from " + context.get("BASE_SCHEMA") + ".dbo.hq_patch_timestamp";
            rs = DatabaseUtil.getResultSet(con, query);
            while (rs.next()) {
                afterPatch = true;
                // Each row maps a database name to its patch timestamp as a context key, so
                // templates can refer to it by that name; a single row is enough to set
                // afterPatch.
                context.put(rs.getString("DB_NAME"), rs.getString("AFTER_PATCH_TS"));
            }
            rs.close();
            rs = null;
        } catch (Exception e) {
            afterPatch = false;
            logger.log(Level.SEVERE, "POS Patch timestamp process exception", e);
        } finally {
            DatabaseUtil.closeStatement(rs);
        }
    }

    private boolean posDataRestoreCheck() {
        Connection con = null;
        CallableStatement cs = null;
        try {
            String dbName = null;
            // Edition "1" builds the database name the same way as the DE branch of
            // webMacroInitilization; otherwise baseSchema is used.
            if ("1".equals(InitNetTradeServlet.chkEdition)) {
                dbName = ("RAYMEDI" + BackUpValidator.companyCode.replace("C", "")) + "_" + BackUpValidator.financialyear;
            } else {
                dbName = BackUpValidator.baseSchema;
            }
            con = getMSSQLConnection("localhost", dbName);
            // Runs the discrepancy procedure for that database and then reports whether request
            // 101 is present; any exception gives false, so the backup goes ahead.
            cs = con.prepareCall("{call Check_for_DB_Discrepancy(?)}");
            cs.setString(1, dbName);
            cs.execute();
            return DatabaseUtil.isRecordExists(con, "SELECT 'X' FROM MED_REQUEST_PROCESS WHERE MRP_REQUEST_ID = 101");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while executing posDataRestore SP", e);
            return false;
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                    cs = null;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while closing sp statement", e);
                }
            }
            if (con != null) {
                try {
                    con.close();
                    con = null;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while closing connection", e);
                }
            }
        }
    }

    private boolean isPatchIsinProgress() {
        Connection con = null;
        try {
            String dbName = null;
            if ("1".equals(InitNetTradeServlet.chkEdition)) {
                dbName = ("RAYMEDI" + BackUpValidator.companyCode.replace("C", "")) + "_" + BackUpValidator.financialyear;
            } else {
                dbName = BackUpValidator.baseSchema;
            }
            con = getMSSQLConnection("localhost", dbName);
            // True when request 100 is present in that database; any exception gives false, so the
            // backup goes ahead.
            return DatabaseUtil.isRecordExists(con, "SELECT 'X' FROM MED_REQUEST_PROCESS WHERE MRP_REQUEST_ID = 100");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while executing posDataRestore SP", e);
            return false;
        } finally {
            if (con != null) {
                try {
                    con.close();
                    con = null;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while closing connection", e);
                }
            }
        }
    }

}
