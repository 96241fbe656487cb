/*
 * Sends item stock balances that changed since the last run to a remote HTTP endpoint, and
 * schedules itself as a Quartz job to do so. cronInit removes the current trigger, reads the
 * newest interval row, builds a cron expression and registers this class under a fixed job name
 * and group. Each firing calls execute, then postStockInfo, which groups changed rows by company,
 * location and division and hands them to postData in batches. The timestamp stored under
 * ITEM_STK_LAST_SYNC_TS in PROJECT_PROPERTIES links one run to the next.
 */
package com.rennero.nettrade.util;

import com.rennero.nettrade.servlet.InitNetTradeServlet;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.ErpDynamicMethodInterface;
import com.rennero.raymedi.common.util.JSONUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.json.JSONObject;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class HQItemStockSync implements Job, ErpDynamicMethodInterface {

	/**
	 * Used as both the job key and the trigger key, so isJobExists, createJobDetail,
	 * createCronTrigger and unScheduleTrigger all refer to the same entries.
	 */
	private static final String STOCK_SYNC_TRIGGER_NAME = "SCHEDULE_STOCK_SYNC";
	private static final String STOCK_SYNC_TRIGGER_GROUP = "TRG_SCHEDULE_STOCK_SYNC";
	public Connection con;
	private static final Logger logger = Logger.getLogger("HQItemStockSync.class");

	public void postStockInfo() {
		BackUpValidator backup = new BackUpValidator();
		Connection con = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		String dbName = "";
		String ts = "0";
		String getTS = "0";
		String outletId = "";
		// Picks the schema to read from. For example, company code "C07" and financial year value
		// "A" give "RAYMEDI07_A"; otherwise the base schema is used as is.
		if ("1".equals(InitNetTradeServlet.chkEdition)) {
			dbName = "RAYMEDI"+BackUpValidator.companyCode.replace("C","")+"_"+BackUpValidator.financialyear;
		} else {
			dbName = BackUpValidator.baseSchema;
		}

		try {
			String companyId,locationId,divisionId;
			String itemCode,stkQty,batchNo,tranYear;
			String itemSelectQuery = null;
			con = ConnectionUtil.getConnection();
			String ip = backup.getHQIPAddress(con);
			outletId = DatabaseUtil.getString(con,"select MYCUSTCODE from ftp_settings where ptype in ('H','SC') and reg_status='R'");
			// Lower bound for this run: only view rows whose TS is above this value are sent.
			// isnull yields 0 when the property has no value, so that case sends every row.
			ts = DatabaseUtil.getString(con,"SELECT isnull(PROP_VALUE,0) as PROP_VALUE FROM PROJECT_PROPERTIES WHERE PROP_NAME = 'ITEM_STK_LAST_SYNC_TS'");
			// Read before any rows are selected; this value is saved as the next run's lower bound
			// once all groups are posted.
			getTS = DatabaseUtil.getString(con,"SELECT MAX(TS+0) FROM " + dbName + ".dbo.VIEW_ITEM_STOCK_SYNC");
			
			// One pass per distinct company, location and division that has rows above the stored
			// mark; each pass then loads that group's items.
			String companySelectQuery = "SELECT DISTINCT COMPANY_ID,LOCATION_ID,DIVISION_ID FROM "+ dbName +".dbo.VIEW_ITEM_STOCK_SYNC WHERE TS+0>'"+ ts +"' ";
			rs = DatabaseUtil.getResultSet(con, companySelectQuery);
			while(rs.next()) {
				HashMap<String, Object> compData = new HashMap<>();
				ArrayList<HashMap<String, String>> forItemStockSyncList = new ArrayList<>();
				companyId = rs.getString("COMPANY_ID");
				locationId = rs.getString("LOCATION_ID");
				divisionId = rs.getString("DIVISION_ID");
				compData.put("companyId",companyId);
				compData.put("locationId",locationId);
				compData.put("divisionId",divisionId);
				itemSelectQuery = "SELECT ITEM_CODE,BAL_STOCK,BATCH_NO,TRAN_YEAR FROM "+ dbName +".dbo.VIEW_ITEM_STOCK_SYNC WHERE TS+0>'"+ ts +"' AND COMPANY_ID = '"+ companyId +"' AND LOCATION_ID = '"+ locationId +"' AND DIVISION_ID = '"+ divisionId +"'";
				// Closes the previous group's item result set before the next one replaces it in
				// rs1.
				DatabaseUtil.closeStatement(rs1);
				rs1 = DatabaseUtil.getResultSet(con, itemSelectQuery);
				while(rs1.next()) {
					itemCode = rs1.getString("ITEM_CODE");
					stkQty = rs1.getString("BAL_STOCK");
					batchNo = rs1.getString("BATCH_NO");
					tranYear = rs1.getString("TRAN_YEAR");
					HashMap<String, String> itemData = new HashMap<>();
					itemData.put("itemCode",itemCode);
					itemData.put("stkQty",stkQty);
					itemData.put("batchNo",batchNo);
					itemData.put("tranYear",tranYear);
					forItemStockSyncList.add(itemData);
					// Flushes every 1000 rows to cap the request size. For example, 2500 rows in a
					// group post 1000, then 1000, and the remaining 500 go out after the loop. The
					// list is cleared and reused, and compData is shared by every batch of the
					// group.
					if(forItemStockSyncList.size() >= 1000) {
						postData(ip,outletId,compData,forItemStockSyncList);
						forItemStockSyncList.clear();
					}
				}
				if(forItemStockSyncList.size() > 0) {
					postData(ip,outletId,compData,forItemStockSyncList);
				}
			}
			// Reached only if every post succeeded. On any exception the mark stays unchanged, so
			// the next run sends the same rows again.
			DatabaseUtil.executeQuery(con,"update project_properties set prop_value = '"+ getTS +"' where prop_name = 'ITEM_STK_LAST_SYNC_TS'");
			logger.log(Level.INFO, "Successfully posted the item's stock details to HQ");
		} catch (Exception e) {
			// Every failure, including a non-success status from postData, ends here and is only
			// logged. The caller never sees it.
			logger.log(Level.INFO, "Exception while taking stock sync data.." + e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while closing result rs", e);
			}
			try {
				if (rs1 != null) {
					rs1.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while closing result rs1", e);
			}
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while closing connection", e);
			}
		}
	}
	
	/**
	 * Wraps one batch as {"outletId": ..., "companyDetails": [compData with "itemStockSyncList"]}
	 * and posts it to ip plus a fixed path. It throws unless the response's "status" equals
	 * "success", ignoring case. A new JAX-RS client is created for each call and closed in
	 * finally.
	 */
	private void postData(String ip,String outletId,HashMap<String,Object> compData,ArrayList<HashMap<String, String>> forItemStockSyncList) throws Exception {
		ArrayList<HashMap<String,Object>> forCompanyDetails = new ArrayList<>();
		compData.put("itemStockSyncList", forItemStockSyncList);
		forCompanyDetails.add(compData);
		HashMap<String,Object> jsonMap = new HashMap<>();
		jsonMap.put("outletId",outletId);
		jsonMap.put("companyDetails",forCompanyDetails);
		Client c = ClientBuilder.newClient();
		String jsonString = JSONUtil.convertHashMapToJson(jsonMap);
		String res = null;
		try {
			WebTarget target = c.target(ip + "/RayMedi_HQ/rest/trans/ItemStockSync");
			res = target.request(MediaType.APPLICATION_JSON).post(Entity.json(jsonString), String.class);
			JSONObject jsonObj = new JSONObject(res);
	        String status = (String) jsonObj.get("status");
	        if(!status.equalsIgnoreCase("success")) {
	        	throw new Exception("Error in posting the item's stock details to HQ :: status=" + status);
	        }
		} finally {
			// Detaches the batch so the caller can reuse compData and clear the list for the next
			// batch.
			compData.remove("itemStockSyncList");
			forCompanyDetails.clear();
			c.close();
		}
	}

	/**
	 * Quartz entry point. It always returns normally because postStockInfo catches its own
	 * exceptions.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.log(Level.INFO,"HQ Stock Sync Going To Start.....");
		postStockInfo();
	}

	/**
	 * Unschedules the existing trigger first so a changed interval replaces the old one. It then
	 * uses the HQ_ITEM_STOCK_SCHEDULE row with the highest tid for 'Item Stock Schedule'. With no
	 * row it returns, leaving the job unscheduled.
	 */
	public void cronInit() throws Exception {
		Connection con = null;
		ResultSet rs = null;
		String intervalType = null;
		String interval = null;
		String expression = null;

		try {
			logger.log(Level.INFO,"Trigger Start to rescheduling.....");
			reschedule();
			logger.log(Level.INFO,"Trigger rescheduling completed.....");
			con = ConnectionUtil.getConnection();
			rs = DatabaseUtil.getResultSet(con," SELECT INTERVAL_TYPE_CODE,INTERVAL_VALUE FROM HQ_ITEM_STOCK_SCHEDULE where  TID = (select max(tid) from hq_item_stock_schedule where service_type='Item Stock Schedule') ");
			if (rs.next()) {
				intervalType = rs.getString("INTERVAL_TYPE_CODE");
				interval = rs.getString("INTERVAL_VALUE");
			}else {
				return;
			}

			// Type "0" repeats every N minutes: interval 15 gives "0 0/15 * * * ?". Types "1" and
			// "2" both fire daily at hour N: interval 6 gives "0 0 6 * * ?".
			if ("0".equalsIgnoreCase(intervalType)) {
				expression = "0 0/" + interval + " * * * ?";
			} else if ("1".equalsIgnoreCase(intervalType)) {
				expression = "0 0 " + interval + " * * ?";
			} else if ("2".equalsIgnoreCase(intervalType)) {
				expression = "0 0 " + interval + " * * ?";
			} else if ("3".equalsIgnoreCase(intervalType)) {
				// no cron trigger is scheduled for this interval type
			}

			if (expression != null) {
				cronTriggerInitiator(expression);
			}

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while closing result", e);
			}
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while closing connection", e);
			}
		}
	}

	/**
	 * Schedules only when no job with this name and group exists; otherwise it just logs. Spaces
	 * in the expression are turned into tabs before the trigger is built. Exceptions are logged
	 * and not rethrown.
	 */
	public void cronTriggerInitiator(String expression) throws Exception {
		try {
			logger.log(Level.INFO,"===========================CRON TRIGGER EXPRESSION===============" + expression);

			if (!CommonSchedulerUtil.isJobExists(STOCK_SYNC_TRIGGER_NAME, STOCK_SYNC_TRIGGER_GROUP)) {
				JobDetail jobDetail = CommonSchedulerUtil.createJobDetail(STOCK_SYNC_TRIGGER_NAME,STOCK_SYNC_TRIGGER_GROUP, HQItemStockSync.class);
				CronTrigger cronTrigger = CommonSchedulerUtil.createCronTrigger(STOCK_SYNC_TRIGGER_NAME,STOCK_SYNC_TRIGGER_GROUP, expression.replaceAll(" ", "\t"));
				CommonSchedulerUtil.scheduleJob(jobDetail, cronTrigger);
			} else {
				logger.log(Level.SEVERE, "job: " + STOCK_SYNC_TRIGGER_NAME + " Already exists ");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "backup recreate scheduling exception", e);
		}
	}

	/**
	 * Removes the trigger by name and group. The result is true on every path.
	 */
	private boolean deleteScheduledJob() {
		CommonSchedulerUtil.unScheduleTrigger(STOCK_SYNC_TRIGGER_NAME, STOCK_SYNC_TRIGGER_GROUP);
		return true;
	}

	/**
	 * Performs only the unscheduling. Recreating the trigger is left to cronInit's later steps.
	 */
	private void reschedule() {
		boolean b = deleteScheduledJob();
		if (b) {
			logger.log(Level.SEVERE,"cron job deleted as a part of rescheduling and proceeding to recreate it.");
		}
	}
}
