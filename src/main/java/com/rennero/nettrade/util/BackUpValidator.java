/*
 * Gathers an outlet's registration, license, table-version and transaction-year details into
 * static fields, checks whether a backup may run, schedules the backup job on a Quartz cron
 * trigger, and asks HQ for backup data over HTTP. All state is static and shared, so
 * isHeadQuartersExists must run first: the companyCode, hqPOSCode and outletId it fills are read
 * by setOutletLicense, isBunProcessCheck, cronInit, getHQIPAddress and setTranYear. The check
 * methods report through isResult and isErrorCode rather than return values. cronInit removes the
 * old trigger, builds a cron expression from HQUPDT_SCHEDULE, schedules BackUpGenerator and writes
 * the next fire time back to that table. callHQWebService sends the collected fields as query
 * parameters and parses the reply into a map.
 */
package com.rennero.nettrade.util;

import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.common.fw.comm.util.ContactDefaults;
import com.rennero.nettrade.servlet.InitNetTradeServlet;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

public class BackUpValidator {

	public static String baseProduct  = null;

	public static String baseSchema  = null;
	
	public static String companyName = null; 

	public static String companyCode = null;

	public static String outletId = null;

	public static String outletLicenseNo = null;

	public static String hqPOSCode   = null;

	public static String posTableVersion = null;

	public static String posTableFileVersion = null;

	public static String backUpRequestType = null;

	public static String financialyear = null;

	public static String requestType=null;

	/**
	 * Failure text with a numeric prefix. The methods here write it only when a check fails and
	 * never reset it, so it can still hold an older failure after a later success.
	 */
	public static String isErrorCode="0";

	public static String nextSchedule = null;

	public static boolean isFirstBackUp = false;
	
	public static boolean isHQExists   = false;

	/**
	 * Outcome flag overwritten by isHeadQuartersExists, setOutletLicense, isBunProcessCheck and by
	 * setTranYear's DE branch; callers read it after each check.
	 */
	public static boolean isResult=true;

	/**
	 * Replaced with a new list on every setTranYear call; holds one year per entry.
	 */
	public static ArrayList<String> tranYear;

	public static String lastTimeStamp=null;

	private static final String BACKUP_TRIGGER_NAME = "SCHEDULE_BACKUP";

	private static final String BACKUP_TRIGGER_GROUP = "TRG_SCHEDULE_BACKUP";

	/**
	 * True only when HQUPDT_SCHEDULE has a row for this party and company; updateTriggerTime does
	 * nothing while it is false.
	 */
	public static boolean isschedule = false;

	/**
	 * Parses the text a Date gives from toString (day name, month name, time, zone, year); the
	 * next fire time is round-tripped through it.
	 */
	private static final SimpleDateFormat inputFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss ZZZ yyyy",Locale.US);

	private static final SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);


	private static final Logger logger = Logger.getLogger("BackUpValidator.class");

	/**
	 * <p> Method to check HQ/SC Spoke/Pharmacy outlet was registered or not.
	 * Backup is not taken until the outlet is registered with HQ/SC.</p>
	 *
	 * @param con ie Connection
	 * @throws Exception if an error occurs
	 */
	public void isHeadQuartersExists(Connection con) throws Exception
	{
		ResultSet rs=null;
		try
		{
			// If several registered H or SC rows exist, only the first one returned is used.
			String isactiv="select NAME,COMPANY_CODE,MYCUSTCODE,CODE from ftp_settings " +
					"where ptype in ('H','SC') and reg_status='R'";
			rs=DatabaseUtil.getResultSet(con,isactiv);
			
			// A row fills the company fields that the later methods put into their SQL and web
			// calls.
			if (rs.next())
			{
				isResult=true;
				isHQExists = true;
				companyName  = rs.getString("NAME");
				companyCode  = rs.getString("COMPANY_CODE");
				outletId     = rs.getString("MYCUSTCODE");
				hqPOSCode    = rs.getString("CODE");
				rs.close();
				rs=null;
				
				logger.log(Level.INFO,"Is HQ available : "+isHQExists);
				logger.log(Level.INFO, "\nCompanyName :"+companyName);
				logger.log(Level.INFO, "\ncompanyCode :"+companyCode);
				logger.log(Level.INFO, "\noutletId : "+outletId);
				logger.log(Level.INFO, "\ncompanyRegCode : "+hqPOSCode);
			}
			else
			{
				// The flag and code are set before throwing; the catch below logs and rethrows, so
				// the caller gets both the exception and the error code.
				isResult=false;
				isErrorCode="002- Outlet Not Yet Registered";
				throw new Exception("Outlet Not Yet Registered No Data Found In Ftp Settings !!! With Registered "+
						"Mode So Backup Not Taken");
			}

		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
			throw e;
		}
		finally
		{
			try
			{
				
				DatabaseUtil.closeStatement(rs);
			}
			catch (Exception e)
			{
				throw e;
			}

		}
	}

	/**
	 * <p> Method to get the license number of outlet</p>
	 *
	 * @param con ie Connection
	 * @throws Exception if an error occurs
	 */
	public void setOutletLicense(Connection con) throws Exception {

		// baseSchema must be set beforehand. isnull turns a null column into an empty string and
		// left() cuts it to 22 characters, so the null check below concerns what
		// DatabaseUtil.getString returns, not the column value.
		String qry = "select top 1 left(isnull(msm_rad_lic_no,''),22) licno "+
				"from "+baseSchema+".dbo.med_shop_mast";
		outletLicenseNo = DatabaseUtil.getString(con, qry);

		// In edition "1", every "C" is removed from companyCode before it is appended: a license
		// "AB123" with companyCode "C05" becomes "AB12305". This needs companyCode to be set
		// already.
		if(outletLicenseNo==null){
			isResult = false;
			isErrorCode="002- Cannot able to get license no";
			return;
		}else if("1".equals(InitNetTradeServlet.chkEdition))
			/*Append company code as suffix to outlet license in this edition */
			outletLicenseNo +=companyCode.replace("C", "");

		isResult = true;
	}
	/**
	 * <p> Method to set POS TABLE VERSION and POS TABLE FILE VERSION.</p>
	 *
	 * @param con ie Connection
	 * @throws Exception if an error occurs
	 */
	public void setPOSTableVersion(Connection con) throws Exception
	{
		ResultSet rs = null;
		try {
			// Null columns default to version "1" and an empty file version. If the table has no
			// row, both fields keep their previous values. Any exception is logged and swallowed,
			// so the caller is not told.
			String qry = "select top 1 isnull(version_id,'1') ver, isnull(file_version,'') file_ver "
					+ "from pos_table_version";
			rs=DatabaseUtil.getResultSet(con, qry);
			if(rs.next()) {
				posTableVersion = rs.getString("ver");
				posTableFileVersion = rs.getString("file_ver");
			}
			rs.close();
			rs=null;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in setting POS TABLE VERSION",e);
		} finally {
			try {
				if(rs!=null) {
					rs.close();
					rs=null;
				}	
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while closing resultset in setPOSTableVersion",e);
			}
		}
	}

	/**
	 * <p> Method to set whether Bun Process is running or not.</p>
	 *
	 * @param con ie Connection
	 * @throws Exception if an error occurs
	 */
	public void isBunProcessCheck(Connection con) throws Exception
	{
		// Backup is blocked only when nc_tran_slno is "1". Any other value, or a null from
		// DatabaseUtil.getString, leaves isResult true.
		if("1".equalsIgnoreCase(DatabaseUtil.getString(con, "Select nc_tran_slno from " +
				"nt_config where nc_tran_type='HQBUNPROCESS' and NC_COMPANYCODE='"+companyCode+"'")))
		{
			isResult=false;
			isErrorCode="002- Bun Process Is Active So Backup Not Taken";
		}
		else
		{
			isResult=true;
		}
	}
	/**
	 * <p> Method to initialize Cron Time scheduled</p>
	 */
	public void cronInit()
	{
		Connection con = null;
		ResultSet rs = null;
		String type = null;
		String settings = null;
		String option = null;
		try{
			logger.log(Level.INFO, "Trigger Start to rescheduling.....");

			// Removes the current backup trigger before a new one is built from the table read
			// below.
			reschedule();
			logger.log(Level.INFO, "Trigger rescheduling completed.....");

			con = ConnectionUtil.getConnection();
			rs = DatabaseUtil.getResultSet(con,"SELECT top 1 INCREMENT,OPTN FROM HQUPDT_SCHEDULE" +
					" where party_code='"+hqPOSCode+"' and company_code='"+companyCode+"'");
			if(rs.next()){
				settings=rs.getString("INCREMENT");
				option = rs.getString("OPTN");
				isschedule = true;
				rs.close();
				rs = null;
			}
			else
			{
				// With no schedule row, the method returns without scheduling, so the trigger
				// removed above stays removed.
				isschedule = false;
				return;
			}
			// OPTN "0" means minutes and "1" means periodic hours, with INCREMENT as the step. "3"
			// means fixed hours taken from HQUPDT_FIXED_INTERVAL. Any other value leaves type
			// null, so cronTriggerInitiator keeps its daily 7:00 default.
			if("0".equalsIgnoreCase(option))
			{
				type = "Minutes";
			}
			else if("1".equalsIgnoreCase(option))
			{
				type = "Periodic-Hours";
			}
			else if("3".equalsIgnoreCase(option))
			{
				type = "Fixed-Hours";
				settings="";
				boolean istrue = false;
				rs = DatabaseUtil.getResultSet(con,"SELECT HFI_ID,HFI_ENABLED FROM HQUPDT_FIXED_INTERVAL "+
						"WHERE party_code='"+hqPOSCode+"' and company_code='"+companyCode+"'"+
						" and HFI_ENABLED=1 ");

				// The enabled HFI_IDs are joined with commas. Rows 0, 6 and 12 give "0,6,12,", and
				// the trailing comma is cut below to "0,6,12". With no enabled rows, settings
				// stays empty.
				while (rs.next())
				{
					settings=settings+rs.getString("HFI_ID")+",";
					istrue = true;
				}
				if(rs!=null)
					rs.close();

				if(istrue)
				{
					settings=settings.substring(0,settings.length()-1).trim();
					istrue=false;
				}
			}
			logger.log(Level.INFO, "CRON TRIGGER===============Cron Type :"+type+" Settings :" +
					settings+"CRON TRIGGER===============");

			cronTriggerInitiator(type,settings);

		}
		catch (Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		finally {
			DatabaseUtil.closeStatement(rs);
			DatabaseUtil.closeConnection(con);
		}
	}
	/**
	 * <p> Method to scheduled backup time Using Cron Trigger</p>
	 *
	 * @param scheduledType ie String
	 * @param interval ie String
	 * @throws Exception if an error occurs
	 */
	private void cronTriggerInitiator(String scheduledType, String interval) throws Exception {
		String expression = "0 0 7 * * ?"; //Default runs every day at 7:00 AM
		JobDetail jobDetail;
		CronTrigger cronTrigger;
		try
		{
			// interval is inserted verbatim into the hour or minute field. For example, "Minutes"
			// with "15" gives "0 0/15 * * * ?".
			if (CommonUtil.isNotNull(interval))
			{
				//Expression ---> Seconds Minutes Hours DayOfMonth Month DayOfWeek Year
				if ("Minutes".equalsIgnoreCase(scheduledType))
				{
					//Fires every N minutes, starting at minute 0 of each hour
					expression = "0 0/"+interval+" * * * ?"; //NNNN minutes
				}
				else if ("Periodic-Hours".equalsIgnoreCase(scheduledType))
				{
					//Fires every N hours, starting at midnight, e.g. "0 0 0/3 * * ?" for every 3 hours
					expression = "0 0 0/"+interval+" * * ?"; //NNNN hours
				}
				else if ("Fixed-Hours".equalsIgnoreCase(scheduledType))
				{
					//Fires at the listed hours, e.g. "0 0 0,3,6,9 * * ?" for hours 0,3,6,9
					expression = "0 0 "+interval+" * * ?"; //0,3,6,9 hours
				}
			}
			logger.log(Level.INFO, "===========================CRON TRIGGER " +
					"EXPRESSION===============" + expression);
			
			// An existing job is left untouched: nothing is scheduled and the stored next fire
			// time is not refreshed.
			if(CommonSchedulerUtil.isJobExists(BACKUP_TRIGGER_NAME, BACKUP_TRIGGER_GROUP))
			{
				logger.log(Level.SEVERE, "job: " + BACKUP_TRIGGER_NAME +" Already exists ");
			}
			else
			{
				jobDetail = CommonSchedulerUtil.createJobDetail(BACKUP_TRIGGER_NAME, BACKUP_TRIGGER_GROUP, BackUpGenerator.class);
				// The expression keeps its fields but uses tabs as separators before it is passed
				// to the trigger factory.
				cronTrigger = CommonSchedulerUtil.createCronTrigger(BACKUP_TRIGGER_NAME, BACKUP_TRIGGER_GROUP,
						expression.replaceAll(" ", "\t"));
				CommonSchedulerUtil.scheduleJob(jobDetail, cronTrigger);
				// Records the new trigger's next fire time as soon as it is scheduled; isschedule
				// was set true by cronInit before this call.
				updateTriggerTime();
			}
		}
		catch (Exception e)
		{
			// Scheduling errors are logged only, so cronInit finishes normally even when no
			// trigger was created.
			logger.log(Level.SEVERE, "backup recreate scheduling exception", e);
		}
	}

	/**
	 * <p> Method to update the next fire time of Cron Trigger</p>
	 *
	 */
	public  void updateTriggerTime()
	{
		try{
			if(! isschedule)
				return ;
			Scheduler sch = CommonUtil.getScheduler();
			Trigger trg = sch.getTrigger(new TriggerKey( BACKUP_TRIGGER_NAME, BACKUP_TRIGGER_GROUP));

			if(trg.getNextFireTime()!=null){
				// The fire time's toString text is parsed back into a Date and formatted as
				// yyyy-MM-dd HH:mm:ss in the JVM's default zone. That string is kept in
				// BackUpGenerator.backupScheduleTime and in nextSchedule.
				Date date = inputFormat.parse(trg.getNextFireTime()+"");
				BackUpGenerator.backupScheduleTime	= outputFormat.format(date);
				nextSchedule = "Next Fire Time:"+BackUpGenerator.backupScheduleTime;

				logger.log(Level.INFO, "Previous Fire Time : "+trg.getPreviousFireTime());
				logger.log(Level.INFO, "Next Fire Time : "+BackUpGenerator.backupScheduleTime);
				logger.log(Level.INFO, "May Fire Again : "+trg.mayFireAgain());

				// Stores the same formatted time as TOTIME on this party's schedule row. Failures
				// are logged, not thrown.
				DatabaseUtil.executeQuery("update HQUPDT_SCHEDULE set " +
						"TOTIME='"+BackUpGenerator.backupScheduleTime+"'" +
						" where party_code='"+hqPOSCode+"' and company_code='"+companyCode+"'");
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating next fire time",e);
		}
	}
	/**
	 *
	 * deletes the job before creating.
	 * @return true
	 */
	private boolean deleteScheduledJob(){

		// Always reports true, so reschedule always logs the deletion message whatever the
		// unschedule call did.
		CommonSchedulerUtil.unScheduleTrigger(BACKUP_TRIGGER_NAME, BACKUP_TRIGGER_GROUP);
		return true;
	}
	private void reschedule() {
		boolean b = deleteScheduledJob();
		if(b)
			logger.log(Level.SEVERE, "cron job deleted as a part of rescheduling and proceeding to recreate it.");
	}

	/**
	 * <p> Method to call HQ Web services and get timestamp or zipfilename.</p>
	 *
	 * @param con ie Connection
	 * @param requestType ie String
	 * @param baseProduct ie String
	 * @param tranyear ie String
	 */
	public HashMap<String, String> callHQWebService(Connection con, String requestType, String baseProduct,String tranyear)
	{
		HashMap<String, String> inputParam = new HashMap<String, String>();
      try{
			String ip  = getHQIPAddress(con);
			// These are JVM-wide system properties. A configured proxy is applied to the whole
			// process, and without one any earlier proxy setting is cleared, which affects other
			// HTTP clients in the process too.
			if(CmnlUtil.PROXY_HOST != null && CmnlUtil.PROXY_HOST.length() >0  &&
					CmnlUtil.PROXY_PORT != null && CmnlUtil.PROXY_PORT.length()>0) {
				System.setProperty("http.proxyHost", CmnlUtil.PROXY_HOST);
				System.setProperty("http.proxyPort", CmnlUtil.PROXY_PORT);
			} else if (System.getProperty("http.proxyHost")!= null && System.getProperty("http.proxyHost").length() >0 ){
				System.clearProperty("http.proxyHost");
				System.clearProperty("http.proxyPort");
			}
			Client c = ClientBuilder.newClient();
			// Connect timeout in milliseconds (30 seconds); no read timeout is set here.
			c.property("jersey.config.client.connectTimeout", 30000);
		    WebTarget target = c.target(ip+"/RayMedi_HQ/ds/backup/timestamp");

		    target = target.queryParam("outletId",outletId);
		    target = target.queryParam("licenseNo",outletLicenseNo);
		    target = target.queryParam("versionId",posTableVersion);
		    target = target.queryParam("fileVersion",posTableFileVersion);
		    target = target.queryParam("requestType",requestType);
		    target = target.queryParam("baseProduct",baseProduct);
		    target = target.queryParam("tranYear",tranyear);
		    
		    String res = target.request().get(String.class);
		    c.close();
		    
		    // The reply is read as a map's text form such as "{STATUS=OK, KEY=v}". The first and
		    // last characters are stripped, the rest is split on commas and then on "=". Pieces
		    // without a value are dropped, a value containing "=" keeps only its first segment,
		    // and a value containing a comma is split apart.
		    res = res.substring(1, res.length()-1);
		    String[] commasplit = res.split(",");
		   
		    for (int i = 0; i < commasplit.length; i++) {
		    	String[] equalsplit = commasplit[i].trim().split("=");
		    	if(equalsplit.length>1) {
		    		inputParam.put(equalsplit[0], equalsplit[1]);
		    	}
			}
		    logger.log(Level.INFO,"HQ Web service response : "+inputParam.toString());
      	}catch (Exception e) {
      		logger.log(Level.SEVERE,"HQ Web service exception :### Kindly check HQ service is running or not ### ");
      		inputParam.put("STATUS", "ERROR");
      		inputParam.put("ERROR", e.getMessage());
		}
      	return inputParam;
	}
	/**
	 * <p> Method to get ip address of HQ</p>
	 *
	 * @param con ie Connection
	 * @throws Exception if an error occurs
	 */
	public String getHQIPAddress(Connection con) throws Exception {
		ResultSet rs = null;
		String hqIP  = null;
		
		try {
			
			CmnlUtil cmnl = new CmnlUtil();
			ContactDefaults cd = CmnlUtil.getContactDefault(hqPOSCode, companyCode.replace("C", ""));
			
			// These defaults mean that when no row is found, the dynamic URL call is skipped.
			int commType = 2, isStatic=1;
			StringBuilder query = new StringBuilder();
			query.setLength(0);
			query.append("select top 1 isnull(a.cpd_ip_addr,'') ip,isnull(a.cpd_port,0) port, isnull(a.ctm_type_id,2) commType,");
			query.append("isnull(a.cpd_is_static,0) isStatic from comm_party_detail a inner join comm_branch_master b ");
			query.append("on b.cbm_contact_id = a.cpd_contact_id and b.cbm_company_code = a.cpd_company_code ");
			query.append("and a.cpgm_process_group_id = 0 where b.cbm_branch_type in ('H','SC') and b.cbm_status='R'");
			
			rs = DatabaseUtil.getResultSet(con, query.toString());
			
			if(rs.next()) {
				
				commType = rs.getInt("commType");
				isStatic = rs.getInt("isStatic");
				
				// A link that is not type 2 or not static triggers getDynamicURL. The same query
				// is then run a second time below, so the address is read after that call.
				if(commType!=2 || isStatic!=1) {
					cmnl.getDynamicURL(con, cd,hqPOSCode, companyCode.replace("C", ""),"0");
				}
			}
			rs.close();
			rs = null;
			
			rs = DatabaseUtil.getResultSet(con, query.toString());
			
			if(rs.next()) {
				hqIP = "http://"+rs.getString("ip")+":"+rs.getString("port");
			}
			
			logger.log(Level.INFO, "IP Address of Head Quarters (HQ)"+hqIP);
			
			rs.close();
			rs=null;
		} finally {
			DatabaseUtil.closeStatement(rs);
		}
		return hqIP;
	}
	
	public void setTranYear(Connection con) throws Exception
	{
		String getTran=null;
		ResultSet rs = null;
		boolean size;
		
		tranYear = new ArrayList<String>();
		tranYear.clear();
		try
		{
			// The DE product uses the company's latest TRAN_YEAR; every other product uses the
			// single InitNetTradeServlet.dbYear.
			if("DE".equalsIgnoreCase(baseProduct))
			{
				getTran="select max(TRAN_YEAR) TRAN_YEAR from raymedi.dbo.companytranyear where COMPID='"+companyCode+"'";
				logger.log(Level.INFO,"Select Query:"+getTran);

				rs = DatabaseUtil.getResultSet(con,getTran);

				size =false;

				while (rs.next())
				{
					tranYear.add(rs.getString("TRAN_YEAR"));
					size = true;
				}

				if(size)
					isResult = true;	
				else
				{
					isResult=false;
					isErrorCode="003- Cannot Able To Get Tranyear !!!!";
					// This exception is caught below and only logged, so callers learn of the
					// failure through isResult and isErrorCode, not through an exception.
					throw new Exception("Cannot Able To Get Tran Year For DE " +
							"Kindly Check With Table : COMPANYTRANYEAR");
				}
			}

			else
			{
				// In this branch isResult is left as the previous check set it.
				tranYear.add(InitNetTradeServlet.dbYear);
			}
			if(rs!=null)
			{
				rs.close();
				rs=null;
			}
		}

		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}

		finally
		{
			try
			{
				DatabaseUtil.closeStatement(rs);
			}
			catch (Exception fe)
			{
				logger.log(Level.INFO,fe.getMessage(),fe);
			}
		}
        logger.log(Level.INFO,"Current tranYear : "+tranYear.toString());

	}
}
