/*
 * Starts the web reporter application when the servlet container loads this servlet, and answers
 * every GET and POST with an empty HTML body. init reads db_config values and project_properties
 * rows into public static fields of this class and of shared utility classes (SetupConfig,
 * CmnlUtil, CommonReportUtil), where other code reads them after startup. It then starts
 * background work: an employee sync, two scheduled email jobs, an analytics post job and a
 * customer database detail sync, each under a fixed trigger name in the "DEFAULT" group, so
 * scheduling again replaces the earlier trigger. Most steps catch and log their own failures so
 * startup goes on, but property loading, DAO setup, the employee sync schedule and file upload
 * setup rethrow as ServletException and stop it.
 */
package com.rennero.raymedi.webreporter.servlet;

import com.rennero.addon_analytics.core.SamAnalytic;
import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.common.license.sync.util.SAMSyncUtil;
import com.rennero.ecommerce.license.LicenseDataFactory;
import com.rennero.ecommerce.model.EcomOutlet;
import com.rennero.ecommerce.queryGen.QueryGenFactory;
import com.rennero.ecommerce.transaction.SalesOrderFactory;
import com.rennero.raymedi.common.api.SMSJobsInterface;
import com.rennero.raymedi.common.util.CommonReportUtil;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.WebUtil;
import com.rennero.raymedi.commonweb.servlet.DebugServlet;
import com.rennero.raymedi.truemobile.util.common.TruemobileDaoFactory;
import com.rennero.raymedi.webreporter.util.AddOnLicenseUtil;
import com.rennero.raymedi.webreporter.util.CommonAuthImpl;
import com.rennero.raymedi.webreporter.util.CustomerDbDetail;
import com.rennero.raymedi.webreporter.util.LazyInitJob;
import com.rennero.raymedi.webreporter.util.PostToSam;
import com.rennero.raymedi.webreporter.util.StockLookUp;
import com.rennero.raymedi.webreporter.util.WebReporterCustomReportGenerator;
import com.rennero.raymedi.webreporter.util.WebReporterUtil;
import com.rennero.raymedi.webreporter.util.WebReporterWebFilterCodeGenerator;
import com.rennero.smart.api.file.FileUploadFactory;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps its configuration in public static fields, so one copy is shared by every instance and
 * read by other classes once init has run; the static block at the end sets the defaults those
 * readers see before init.
 */
public class InitWebReporterServlet extends HttpServlet
{
    private static final Logger logger;
    private static String fileSeparator;
    /**
     * Built at class load as catalina.home/../WebReporter/web/WEB-INF/WebReporter/, with a
     * trailing separator so file names can be appended directly.
     */
    public static String hq_home;
    public static String web_home;
    /**
     * Set in init from the db_config property BaseProduct and compared case-insensitively with
     * "DE", "RPOS6" and "RPOS7"; it stays null when the property is missing.
     */
    public static String base_product;
    /**
     * True only when the db_config value Is_weborder is exactly "1", ignoring case.
     */
    public static boolean is_weborder;
    public static boolean smartReportsEnabled;
    /**
     * Raw list of mrb_id strings; getShortReportsList appends to it without clearing it first.
     */
    public static List shortReports;
    public static boolean is_cs_enable;
    public static String DEMO_DATA_FROM;
    public static String DEMO_DATA_TO;
    /**
     * Defaults to "/" and is replaced in init by the LOGOUT_REDIRECTION_PAGE project property.
     */
    public static String LOGOUT_REDIRECTION_PAGE;
    /**
     * Defaults to 10 and is replaced by the NO_OF_MENU_PERLINE row when updateDynamicProperties
     * finds one.
     */
    public static int NO_OF_MENU_PERLINE;
    /**
     * Cache for getCustomerId; an empty string means the value has not been read from the database
     * yet.
     */
    private static String customerId;
    /**
     * Insertion-ordered map, so iteration follows the order in which outlets are put.
     */
    public static Map<String, EcomOutlet> slaOutlets;
    /**
     * Job and trigger names are registered in the scheduler group "DEFAULT"; the schedule methods
     * remove an existing trigger of the same name before adding a new one.
     */
    public static final String SAM_POST_SET_JOB = "sam_post_set_job";
    public static final String SAM_POST_SET_TRIGGER = "sam_post_set_trigger";
    public static final String CUST_DBDETAILSYNC_JOBNAME = "CUST_DBDETAILSYNC_JOB";
    public static final String CUST_DBDETAILSYNC_TRIGGERNAME = "CUST_DBDETAILSYNC_TRIGGER";
    
    /**
     * Picks the source row by product: RPOS7 and any unmatched product (including null) read a
     * med_seq_mast sequence row, DE reads the chkAccessPOSRemote option. Returns true only when
     * the last row's slno equals "1", ignoring case; no rows gives false.
     */
    private static boolean isGatewayEnabled() throws Exception
    {
        logger.info("base_product :::: " + base_product);
        ResultSet rs = null;
        if ("RPOS7".equalsIgnoreCase(base_product))
        {
            rs = DatabaseUtil.getResultSet("select msqm_tran_slno as slno from med_seq_mast where msqm_tran_type = 'POS_SERVE'");
        }
        else if ("DE".equalsIgnoreCase(base_product))
        {
            rs = DatabaseUtil.getResultSet("select optvalue as slno from options where OPTNAME='chkAccessPOSRemote'");
        }
        else
        {
            rs = DatabaseUtil.getResultSet("Select msqm_tran_slno as slno from med_seq_mast where msqm_tran_type = 'WBGTEWAY'");
        }
        boolean enablePOSRemote = false;
        // Every row overwrites the flag, so the last row wins; for example rows "1" then "0" give
        // false.
        while (rs.next())
        {
            logger.info(" med_seq_mast slno :::: " + rs.getString("slno"));
            enablePOSRemote = rs.getString("slno").equalsIgnoreCase("1");
        }
        return enablePOSRemote;
    }
    
    /**
     * Runs once when the servlet is loaded. The order matters: base_product must be set before
     * getProperties, because updateDynamicProperties uses it to choose the default peer group
     * port.
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // Stores the config in the superclass so getServletConfig and related calls work for this
        // servlet.
        super.init(config);
        final Properties props = System.getProperties();
        logger.log(Level.INFO, " Printing System Properties....");
        logger.log(Level.INFO, "==============================");
        logger.log(Level.INFO, "" + props);
        logger.log(Level.INFO, "==============================");
        CommonReportUtil.isWebReporter = true;
        String is_cs_enable_str = ConnectionUtil.getDBConfigProperty("cs.enable");
        base_product = ConnectionUtil.getDBConfigProperty("BaseProduct");
        // Only ever set to true here; any other value leaves the static default of false.
        if ("true".equalsIgnoreCase(is_cs_enable_str))
        {
            is_cs_enable = true;
        }
        try
        {
            // getProperties sets prop_set only after both property loads finish, so this skips
            // reloading once they are done; a failure here stops startup.
            if (!ConnectionUtil.prop_set)
            {
                getProperties();
            }
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
        try
        {
            // The connection serves only the install-status post and is closed in the finally
            // block; a failure to open it is logged by the outer catch, so none of this can stop
            // startup.
            Connection conn = ConnectionUtil.getConnection();
            try
            {
                logger.info(" ######### Posting installation status to SAM ######## ");
                new PostToSam().postWRInstlnStatusToSAM(conn);
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Exception while updating to SAM", e);
            }
            finally
            {
                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.SEVERE, "Exception while updating to SAM", e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while updating to SAM", e);
        }
        try
        {
            logger.info(" $$$$$$$$$$$$$$$ Invoking GFT GATEWAY ######## ");
            logger.info(" OS DETAILS ::: " + System.getProperty("os.name"));
            // The && short-circuits, so the gateway query runs only on Windows hosts.
            if (System.getProperty("os.name").toLowerCase().contains("windows") && isGatewayEnabled())
            {
                final String filePathName = "../../gft_gateway/";
                final File appDir = new File(filePathName);
                String appPath = appDir.getAbsolutePath();
                // For example, a working directory of C:\App\tomcat\bin gives
                // C:\App\tomcat\bin\..\..\gft_gateway, which this replace turns into
                // C:\App\gft_gateway.
                appPath = appPath.replace("tomcat\\bin\\..\\..\\", "");
                logger.log(Level.INFO, " APP PATH ::::::: " + appPath);
                final File exeFile = new File(appPath + "\\gft_gateway.exe");
                logger.log(Level.INFO, " FILE EXISTS ::: " + exeFile);
                String exec = String.format("\"%s/gft_gateway.exe\"", appPath);
                // The returned Process is ignored, so startup does not wait for the executable;
                // appPath is also its working directory.
                Runtime.getRuntime().exec(exec, null, new File(appPath));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while invoking GFT Gateway", e);
        }
        try {
            // A failure here is logged without the exception itself.
            WebReporterUtil.enableHSNMenuMapping();
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception thrown while enabling HSN mapping menu");
        }
        // Same location as web_home, built again from catalina.home.
        SetupConfig.app_home = System.getProperty("catalina.home") + fileSeparator + ".." + fileSeparator + "WebReporter" + fileSeparator;
        logger.log(Level.INFO, " Application Path ::  " + SetupConfig.app_home);
        final String is_web_order = ConnectionUtil.getDBConfigProperty("Is_weborder");
        final String is_smart_reports = ConnectionUtil.getDBConfigProperty("srfw");
        if ("true".equalsIgnoreCase(is_smart_reports))
        {
            smartReportsEnabled = true;
            SetupConfig.callSmartReport = true;
        }
        // Anything other than "1", including null, falls into the else branch and selects the
        // WebReporter title.
        if (is_web_order != null && "1".equalsIgnoreCase(is_web_order))
        {
            is_weborder = true;
            SetupConfig.res_main_title = "RayMedi WebOrder";
        }
        else
        {
            is_weborder = false;
            SetupConfig.res_main_title = "RayMedi WebReporter";
        }
        // A missing BaseProduct is only logged; startup goes on and PRODUCT_NAME becomes "WR-null"
        // through string concatenation.
        if (base_product == null)
        {
            final Exception ex = new Exception("Could not able to get the property 'BaseProduct' from db_config.ini file");
            logger.log(Level.INFO, "Exception while processing my", ex);
        }
        SetupConfig.PRODUCT_NAME = "WR-" + base_product;
        try
        {
            // Only "DE" selects the "de" DAO set; every other value, null included, gets "rpos".
            if ("DE".equalsIgnoreCase(base_product))
            {
                TruemobileDaoFactory.initDao("de");
            }
            else
            {
                TruemobileDaoFactory.initDao("rpos");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception occured while loading EarnSmartDao", e);
            throw new ServletException(e);
        }
        try
        {
            logger.info(" ###################  Scheduling the differntial user sync to SAM ###########");
            // Seconds-first cron: second 0, minute 0, every eighth hour from midnight, so it fires
            // at 00:00, 08:00 and 16:00 each day.
            SAMSyncUtil.scheduleDifferentialEmployeeSync("0 0 0/8 ? * *");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred while initializing cron job for incremental employee sync", e);
            throw new ServletException(e);
        }
        final WebReporterWebFilterCodeGenerator webFltrCodeGen = new WebReporterWebFilterCodeGenerator();
        webFltrCodeGen.initialize();
        final WebReporterCustomReportGenerator customRptGen = new WebReporterCustomReportGenerator();
        customRptGen.initialize();
        // For DE the default company comes from DEFAULT_COMPANY_CODE, falling back to "C1" when
        // the property is null or blank.
        if ("DE".equalsIgnoreCase(base_product))
        {
            try
            {
                String companyCode = DatabaseUtil.getString("select PROP_VALUE from PROJECT_PROPERTIES where PROP_NAME = 'DEFAULT_COMPANY_CODE'");
                if (companyCode == null || "".equals(companyCode.trim()))
                {
                    companyCode = "C1";
                }
                WebUtil.setDefaultCompanyNameFromCompanyCode(companyCode);
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, "Exception while processing my", e);
            }
        }
        try
        {
            // Falls back to 25 rows when blank; a non-numeric value throws in parseInt, is logged,
            // and leaves default_report_numRows unchanged.
            String noRows = DatabaseUtil.getString("select PROP_VALUE from PROJECT_PROPERTIES where PROP_NAME = 'NO_ROWS'");
            if (noRows == null || "".equals(noRows.trim()))
            {
                noRows = "25";
            }
            SetupConfig.default_report_numRows = Integer.parseInt(noRows);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while processing my", e);
        }
        final CommonAuthImpl authImpl = new CommonAuthImpl();
        WebUtil.setAuthInterface(authImpl);
        final String emailJobClass = "com.rennero.raymedi.commonweb.util.ScheduledEMailProcess";
        // Both email job classes are loaded by name through createObject, cast to SMSJobsInterface
        // and started right away.
        final SMSJobsInterface smsji = (SMSJobsInterface)createObject(emailJobClass);
        smsji.startJob();
        final String smartEmailJobClass = "com.rennero.common.rfw.util.ScheduledSmartEMailProcess";
        final SMSJobsInterface smsji_smartreport = (SMSJobsInterface)createObject(smartEmailJobClass);
        smsji_smartreport.startJob();
        logger.log(Level.INFO, "Email schedule process for Smartreport created ");
        try
        {
            LOGOUT_REDIRECTION_PAGE = DatabaseUtil.getProjectProperty("LOGOUT_REDIRECTION_PAGE");
            CommonUtil.loadCommonMapList();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while processing my", e);
        }
        try
        {
            logger.log(Level.INFO, "Initializing Smart API Smart API 2");
            // Both API initializations share one try, so if the first throws the second is
            // skipped.
            APIDefaults.initAPI();
            logger.log(Level.INFO, "Initializing SmartMFW API Smart API 1");
            com.rennero.smartmfw.api.util.APIDefaults.initAPI();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception in initializing SmartMFW API", e);
        }
        try {
            AddOnLicenseUtil.initLicense();
            logger.log(Level.INFO, "************** Addon license initialization ");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while initializing addon license ", e);
        }
        DebugServlet.addLinks("Login Audit", "reports/index.html?reportId=50001");
        DebugServlet.addLinks("Service Audit", "reports/index.html?reportId=50002");
        try
        {
            // getShortReportsList logs its own query failures, so a failed lookup there does not
            // skip the compatibility check.
            getShortReportsList();
            WebReporterUtil.checkPOSCompatibility();
            logger.log(Level.INFO, "************** POS Compatibility Information : " + WebReporterUtil.compatibility);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while checking POS compatibility ", e);
        }
        try
        {
            logger.log(Level.INFO, "#######********Initializing Ecommerce sevices********####");
            // The sales order service and license info are given as class names, so the factories
            // create those implementations from the names.
            SalesOrderFactory.initService("com.rennero.raymedi.webreporter.handler.SaveSalesOrder");
            QueryGenFactory.initDBTypeObject();
            LicenseDataFactory.initLicenseInfo("com.rennero.raymedi.webreporter.util.LicenseInfoUtil");
        }
        catch (Exception newExcep)
        {
            logger.log(Level.SEVERE, "Exception while initializing ecommerce service", newExcep);
        }
        // The S3 config is read from WEB-INF under SetupConfig.webDir; the customer id is fetched
        // after initialize, and a failure in either stops startup.
        String webInfPath = SetupConfig.webDir + "WEB-INF" + File.separator;
        String configFile = webInfPath + "s3-config.yml";
        try
        {
            FileUploadFactory.initialize(configFile);
            FileUploadFactory.setCustomerId(getCustomerId());
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception occurred while initializing FileUploadFactory", ex);
            throw new ServletException(ex);
        }
        try
        {
            StockLookUp.initService();
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred while initializing Stock look up Object", e);
        }
        try
        {
            SamAnalytic.doUpdate("WebReporter");
            // The trigger is removed here and again inside scheduleCronJob; removing is skipped
            // when the trigger is absent, so doing it twice has no further effect.
            unscheduleCronJob(SAM_POST_SET_JOB);
            // The cron expression comes from the SAM_POST_CRON project property; if it is blank,
            // no analytics job is scheduled.
            scheduleCronJob(SAM_POST_SET_TRIGGER, SAM_POST_SET_JOB, "SAM_POST_CRON", SamAnalyticsServlet.class);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "[analytics] Exception while posting analytics to sam " + ex.getMessage());
        }
        try
        {
            // Builds a daily cron for ten minutes from now. For example, a start at 23:55:10 gives
            // 00:05:10 and the expression "10 5 0 ? * *", which fires every day at 00:05:10.
            final LocalDateTime now = LocalDateTime.now();
            final LocalDateTime inTenMinutes = now.plusMinutes(10L);
            final int hours = inTenMinutes.getHour();
            final int minutes = inTenMinutes.getMinute();
            final int seconds = inTenMinutes.getSecond();
            final String cronExp = seconds + " " + minutes + " " + hours + " ? * *";
            logger.info("Cron exp for cust db detail post :: " + cronExp);
            scheduleCustDBDetailSync(cronExp);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "[Customer db details] Exception while posting db details to sam " + ex.getMessage());
        }
        try
        {
            logger.info("Inside Query update");
            DebugServlet.addLinks("Query Update Analyzer", "reports/index.html?reportId=110003&productId=5");
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Error on adding Query Update anlayser link in init servlet" + ex.getMessage());
        }
    }
    
    /**
     * Replaces any existing customer detail trigger with one for the given cron expression. It is
     * synchronized on the class so two callers cannot interleave the check, remove and add steps;
     * errors are logged, not rethrown.
     */
    public static synchronized void scheduleCustDBDetailSync(final String cronExpression)
    {
        try
        {
            if (CommonSchedulerUtil.isTriggerExists(CUST_DBDETAILSYNC_TRIGGERNAME, "DEFAULT"))
            {
                CommonSchedulerUtil.unScheduleTrigger(CUST_DBDETAILSYNC_TRIGGERNAME, "DEFAULT");
            }
            CommonSchedulerUtil.scheduleJob(CommonSchedulerUtil.createJobDetail(CUST_DBDETAILSYNC_JOBNAME, "DEFAULT", CustomerDbDetail.class), CommonSchedulerUtil.createCronTrigger(CUST_DBDETAILSYNC_TRIGGERNAME, "DEFAULT", cronExpression));
            logger.log(Level.INFO, "Scheduled Customer Db details Sync to SAM with Cron Expression: " + cronExpression);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while scheduling Customer Db details Sync: ", ex);
        }
    }
    
    /**
     * Removes the named trigger from the "DEFAULT" group when it exists and logs the completion
     * message either way; errors are logged, not rethrown.
     */
    public static void unscheduleCronJob(final String triggerName)
    {
        try
        {
            if (CommonSchedulerUtil.isTriggerExists(triggerName, "DEFAULT"))
            {
                CommonSchedulerUtil.unScheduleTrigger(triggerName, "DEFAULT");
            }
            logger.log(Level.SEVERE, triggerName + " unscheduled successfully");
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Unexpected Exception while unscheduling trigger " + triggerName + " :: ", ex);
        }
    }
    
    /**
     * Removes any existing trigger first and then reads the cron from the project property named
     * by cronPropertyName, so a blank property leaves the job with no schedule. For example,
     * scheduling again with a new property value swaps the old trigger for one built from that
     * value.
     */
    public static void scheduleCronJob(final String triggerName, final String jobName, final String cronPropertyName, final Class jobClass)
    {
        try
        {
            if (CommonSchedulerUtil.isTriggerExists(triggerName, "DEFAULT"))
            {
                CommonSchedulerUtil.unScheduleTrigger(triggerName, "DEFAULT");
            }
            final String cronExp = DatabaseUtil.getProjectProperty(cronPropertyName);
            logger.log(Level.INFO, "CRON PROPERTY :: " + cronExp);
            if (StringUtils.isNotBlank(cronExp))
            {
                CommonSchedulerUtil.scheduleJob(CommonSchedulerUtil.createJobDetail(jobName, "DEFAULT", jobClass), CommonSchedulerUtil.createCronTrigger(triggerName, "DEFAULT", cronExp));
                logger.log(Level.INFO, jobName + " scheduled successfully");
            }
            else
            {
                logger.log(Level.SEVERE, "Cron expression not defined");
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Unexpected Exception while scheduling " + jobName, ex);
        }
    }
    
    /**
     * Sets ConnectionUtil.prop_set only after both loaders return; an exception is logged and
     * rethrown so init can wrap it in a ServletException.
     */
    public static void getProperties() throws Exception
    {
        try
        {
            updateDynamicProperties();
            updatePeergroupProperties();
            ConnectionUtil.prop_set = true;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while processing my", e);
            throw e;
        }
    }
    
    /**
     * Reads all listed properties in one query and handles each row by name, writing into static
     * fields here and in shared utility classes. One try covers everything, so an exception on any
     * row skips the remaining rows, the port default, the SMTP setup and the outlet id.
     */
    public static void updateDynamicProperties()
    {
        ResultSet rs = null;
        int wrpeer_grp_port = 0;
        try
        {
            final String get_dynamic_props = "select PROP_NAME,PROP_VALUE FROM project_properties where PROP_NAME in  ('SMTP_HOST_NAME','SMTP_AUTH_USER','SMTP_AUTH_PWD','ATTACHMENT_FILE_SIZE_IN_MB', 'DEMO_DATA_FROM', 'DEMO_DATA_TO', 'NO_OF_MENU_PERLINE','PEER_GROUP_SITE','PEER_GROUP_PORT','PROXY_HOST','PROXY_PORT','PEER_REG_CONTEXT','ACCOUNT_TYPE_VALUE','WR_PEER_GROUP_PORT')";
            rs = DatabaseUtil.getResultSet(get_dynamic_props);
            String smtpHostName = "";
            String smtpAuthUser = "";
            String smtpAuthPwd = "";
            // Rows are handled in result order, so a repeated PROP_NAME leaves the value of the
            // last such row.
            while (rs.next())
            {
                final String propName = rs.getString("PROP_NAME");
                if ("SMTP_HOST_NAME".equalsIgnoreCase(propName))
                {
                    smtpHostName = CommonReportUtil.getNullCheckedValue(rs.getString("PROP_VALUE"));
                }
                else if ("SMTP_AUTH_USER".equalsIgnoreCase(propName))
                {
                    smtpAuthUser = CommonReportUtil.getNullCheckedValue(rs.getString("PROP_VALUE"));
                }
                else if ("SMTP_AUTH_PWD".equalsIgnoreCase(propName))
                {
                    smtpAuthPwd = CommonReportUtil.getNullCheckedValue(rs.getString("PROP_VALUE"));
                }
                else if ("ATTACHMENT_FILE_SIZE_IN_MB".equalsIgnoreCase(propName))
                {
                    // A non-numeric size makes parseDouble throw, which ends the whole load
                    // through the outer catch.
                    final String filesize = CommonReportUtil.getNullCheckedValue(rs.getString("PROP_VALUE"));
                    if (filesize != null)
                    {
                        SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE = Double.parseDouble(filesize);
                    }
                }
                else if ("DEMO_DATA_FROM".equalsIgnoreCase(propName))
                {
                    DEMO_DATA_FROM = CommonReportUtil.getNullCheckedValue(rs.getString("PROP_VALUE"));
                }
                else if ("DEMO_DATA_TO".equalsIgnoreCase(propName))
                {
                    DEMO_DATA_TO = CommonReportUtil.getNullCheckedValue(rs.getString("PROP_VALUE"));
                }
                else if ("NO_OF_MENU_PERLINE".equalsIgnoreCase(propName))
                {
                    // JDBC getInt returns 0 for a SQL NULL value and throws when the text is not a
                    // number.
                    NO_OF_MENU_PERLINE = rs.getInt("PROP_VALUE");
                }
                else if ("ACCOUNT_TYPE_VALUE".equalsIgnoreCase(propName))
                {
                    CommonReportUtil.REPORT_ACC_TYPE_VALUE = rs.getInt("PROP_VALUE");
                }
                else if ("PEER_GROUP_SITE".equalsIgnoreCase(propName))
                {
                    CmnlUtil.PEER_GROUP_SITE = rs.getString("PROP_VALUE");
                    logger.log(Level.INFO, "URL ::: " + CmnlUtil.PEER_GROUP_SITE);
                }
                else if ("PEER_GROUP_PORT".equalsIgnoreCase(propName))
                {
                    CmnlUtil.PEER_GROUP_PORT = rs.getInt("PROP_VALUE");
                }
                else if ("WR_PEER_GROUP_PORT".equalsIgnoreCase(propName))
                {
                    // Kept local because 0, the starting value, means no row was found; the result
                    // is applied after the loop.
                    wrpeer_grp_port = rs.getInt("PROP_VALUE");
                }
                else if ("PEER_REG_CONTEXT".equalsIgnoreCase(propName))
                {
                    CmnlUtil.PEER_REG_CONTEXT = rs.getString("PROP_VALUE");
                }
                else if ("PROXY_HOST".equalsIgnoreCase(propName))
                {
                    CmnlUtil.PROXY_HOST = rs.getString("PROP_VALUE");
                }
            }
            // With no WR_PEER_GROUP_PORT row, the product decides the port and overrides
            // PEER_GROUP_PORT read above: for example RPOS6 gives 8382. For any other product the
            // PEER_GROUP_PORT row value stays; a nonzero WR_PEER_GROUP_PORT always wins.
            if (wrpeer_grp_port == 0)
            {
                if ("DE".equalsIgnoreCase(base_product))
                {
                    CmnlUtil.PEER_GROUP_PORT = 8282;
                }
                else if ("RPOS6".equalsIgnoreCase(base_product))
                {
                    CmnlUtil.PEER_GROUP_PORT = 8382;
                }
                else if ("RPOS7".equalsIgnoreCase(base_product))
                {
                    CmnlUtil.PEER_GROUP_PORT = 8482;
                }
            }
            else
            {
                CmnlUtil.PEER_GROUP_PORT = wrpeer_grp_port;
            }
            if (smtpHostName != null)
            {
                final String authUser = (smtpAuthUser == null) ? "" : smtpAuthUser;
                final String authPwd = (smtpAuthPwd == null) ? "" : smtpAuthPwd;
                // Authentication counts as required only when a user name is present; the password
                // alone does not turn it on.
                final boolean isAuthReqired = !"".equals(authUser);
                if (isAuthReqired)
                {
                    logger.log(Level.INFO, "SMTP Authentication Required in Mail Sending..");
                }
                // Changes the shared default mail config in place, so every user of
                // SetupConfig.defaultSendMailConfig sees the new host, user, port 465 and TLS
                // settings.
                final SendMailConfig sendMailConfig = SetupConfig.defaultSendMailConfig;
                sendMailConfig.SMTP_HOST_NAME = smtpHostName;
                sendMailConfig.SMTP_AUTH_USER = authUser;
                sendMailConfig.SMTP_AUTH_PWD = authPwd;
                sendMailConfig.SMTP_PORT = 465;
                sendMailConfig.SMTP_TLS_ENABLED = true;
                sendMailConfig.SMTP_AUTH_REQUIRED = isAuthReqired;
            }
            else
            {
                logger.log(Level.SEVERE, "Required SMTP Server Name is null!!!");
            }
            String outletId = DatabaseUtil.getString("SELECT RETAIL_OUTLET_ID FROM MED_REPORT_BASE ORDER BY RETAIL_OUTLET_ID DESC");
            if (CommonReportUtil.getNullCheckedValue(outletId) != null)
            {
                // A non-numeric outlet id throws in parseInt and is logged by the catch below,
                // leaving the previous default outlet id.
                CommonReportUtil.DEFAULT_WR_RETAIL_OUTLET_ID = Integer.parseInt(outletId);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while processing my", e);
        }
        finally
        {
            if (rs != null)
            {
                DatabaseUtil.closeResultSet(rs);
            }
        }
    }
    
    /**
     * Reads the peer group license and phone numbers into CmnlUtil, then schedules LazyInitJob.
     * For DE the table name gets the "Raymedi.." prefix, giving for example "from
     * Raymedi..PROJECT_PROPERTIES". The two steps have separate try blocks, so the job is
     * scheduled even when the lookup fails.
     */
    public static void updatePeergroupProperties()
    {
        try
        {
            String embedQuery = "";
            if ("DE".equalsIgnoreCase(base_product))
            {
                embedQuery = "Raymedi..";
            }
            final String licNumber = DatabaseUtil.getString("Select PROP_VALUE from " + embedQuery + "PROJECT_PROPERTIES where PROP_NAME = 'PEER_LIC_NUMBER'");
            final String phoneNumber = DatabaseUtil.getString("Select PROP_VALUE from " + embedQuery + "PROJECT_PROPERTIES where PROP_NAME = 'PEER_PHONE_NUMBER'");
            logger.log(Level.INFO, "update peergroup [LicenceNumber]=={0}", licNumber);
            logger.log(Level.INFO, "update peergroup [PhoneNumber]=={0}", phoneNumber);
            CmnlUtil.PEER_PHONE_NO = phoneNumber;
            CmnlUtil.PEER_LIC_NO = licNumber;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "************* Exception while processing updating peer group properties ", e);
        }
        try
        {
            LazyInitJob.doScheduleJob();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while processing LazyInitJob", e);
        }
    }
    
    /**
     * Sets the content type and closes the writer without writing, so the client receives an empty
     * text/html body.
     */
    private static void writeEmptyHtml(final HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/html");
        final PrintWriter out = response.getWriter();
        out.close();
    }
    
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        writeEmptyHtml(response);
    }
    
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        writeEmptyHtml(response);
    }
    
    public String getServletInfo()
    {
        return "Short description";
    }
    
    /**
     * Loads the class by name and calls its no-argument constructor; any failure, such as a
     * missing class or constructor, is logged and null is returned.
     */
    public static Object createObject(final String clsName)
    {
        Object obj = null;
        try
        {
            logger.log(Level.INFO, "clsName  ==== " + clsName);
            Class cls = Class.forName(clsName);
            obj = cls.newInstance();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while processing my", e);
        }
        return obj;
    }
    
    /**
     * Adds the id of every MED_REPORT_BASE row flagged as a short report to shortReports; query
     * errors are logged, not thrown, and the result set is closed in finally.
     */
    public static void getShortReportsList() throws Exception
    {
        ResultSet rs = null;
        try
        {
            final String getShortReportsListQuery = "Select mrb_id from MED_REPORT_BASE where mrb_isshortrpt=1";
            rs = DatabaseUtil.getResultSet(getShortReportsListQuery);
            while (rs.next())
            {
                shortReports.add(rs.getString("mrb_id"));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while processing my", e);
        }
        finally
        {
            if (rs != null)
            {
                DatabaseUtil.closeResultSet(rs);
            }
        }
    }
    
    /**
     * Reads MSM_CUSTOMERID from med_shop_mast only while the cached value is empty, then returns
     * the cache. Any failure is logged and turned into a plain InterruptedException with no
     * message or cause, which init turns into a ServletException.
     */
    private static String getCustomerId() throws InterruptedException
    {
        Map<String, Object> dataMap = null;
        String query = null;
        ResultSet rs = null;
        try {
            if (customerId.isEmpty()) {
                query = "select MSM_CUSTOMERID from med_shop_mast";
                rs = DatabaseUtil.getResultSet(query, 2);
                dataMap = APIUtils.getResultSetDataMap(rs);
                customerId = dataMap.get("MSM_CUSTOMERID").toString();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting customer Id", ex);
            throw new InterruptedException();
        }
        return customerId;
    }
    
    static {
        // Runs at class load, before init, so catalina.home must already be set as a system
        // property for the paths to be built.
        logger = Logger.getLogger("class");
        fileSeparator = System.getProperty("file.separator");
        hq_home = System.getProperty("catalina.home") + fileSeparator + ".." + fileSeparator + "WebReporter" + fileSeparator + "web" + fileSeparator + "WEB-INF" + fileSeparator + "WebReporter" + fileSeparator;
        web_home = System.getProperty("catalina.home") + fileSeparator + ".." + fileSeparator + "WebReporter" + fileSeparator;
        base_product = null;
        is_weborder = false;
        smartReportsEnabled = false;
        shortReports = new ArrayList();
        is_cs_enable = false;
        DEMO_DATA_FROM = null;
        DEMO_DATA_TO = null;
        LOGOUT_REDIRECTION_PAGE = "/";
        NO_OF_MENU_PERLINE = 10;
        customerId = "";
        slaOutlets = new LinkedHashMap<String, EcomOutlet>();
    }
}
