/* STAND-IN: for the vendor's SAM sync library (com.rennero.common.license.sync.util).
 * scheduleDifferentialEmployeeSync schedules (Quartz cron) the differential employee sync:
 * each run reads RSM_EMPLOYEE_MASTER, posts the employees added or changed since the last
 * accepted post of this process to SAM (postToSam, purpose "employeeSync"), and remembers
 * them once SAM answers success. */
package com.rennero.common.license.sync.util;

import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SAMSyncUtil {

    private static final Logger logger = Logger.getLogger("SAMSyncUtil.class");

    private static final String JOB_NAME = "SAM_EMP_DIFF_SYNC_JOB";
    private static final String TRIGGER_NAME = "SAM_EMP_DIFF_SYNC_TRIGGER";

    /** Employee id -> what was last accepted by SAM. */
    private static final Map<String, String> synced = new HashMap<String, String>();

    /** Schedules the sync on the application's one scheduler (a sync scheduled before is replaced). */
    public static void scheduleDifferentialEmployeeSync(String cronExpression) throws Exception {
        CommonSchedulerUtil.scheduleJob(CommonSchedulerUtil.createJobDetail(JOB_NAME, "DEFAULT", EmployeeSyncJob.class),
                CommonSchedulerUtil.createCronTrigger(TRIGGER_NAME, "DEFAULT", cronExpression));
        logger.log(Level.INFO, "Differential employee sync scheduled with cron " + cronExpression);
    }

    public static class EmployeeSyncJob implements Job {

        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            try {
                syncChangedEmployees();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Differential employee sync failed", e);
            }
        }
    }

    private static synchronized void syncChangedEmployees() throws Exception {
        Map<String, String> changed = new HashMap<String, String>();
        JSONArray employees = new JSONArray();
        ResultSet rs = DatabaseUtil.getResultSet(
                "select REM_EMP_ID, REM_EMP_USERID, REM_ROLE_ID, REM_ACTIVE from RSM_EMPLOYEE_MASTER order by REM_EMP_ID");
        try {
            while (rs.next()) {
                JSONObject emp = new JSONObject();
                String empId = rs.getString("REM_EMP_ID");
                emp.put("empId", empId);
                emp.put("userId", String.valueOf(rs.getString("REM_EMP_USERID")));
                emp.put("roleId", String.valueOf(rs.getString("REM_ROLE_ID")));
                emp.put("active", String.valueOf(rs.getString("REM_ACTIVE")));
                String signature = emp.toString();
                if (!signature.equals(synced.get(empId))) {
                    changed.put(empId, signature);
                    employees.put(emp);
                }
            }
        } finally {
            DatabaseUtil.closeResultSet(rs);
        }
        if (employees.length() == 0) {
            logger.log(Level.INFO, "Differential employee sync: no changed employees");
            return;
        }
        JSONObject json = new JSONObject();
        json.put("purpose", "employeeSync");
        json.put("employees", employees);
        if ("success".equalsIgnoreCase(new JSONObject(postToSam(json)).optString("status"))) {
            synced.putAll(changed);
        }
    }

    /**
     * Posts the request, with the shop's customer id and order number (med_shop_mast), to
     * SAM_URL + /service/handle_json_request.php and answers SAM's body; an Exception when SAM
     * does not answer 200. Also used by SamAnalytic.
     */
    public static String postToSam(JSONObject json) throws Exception {
        String samUrl = DatabaseUtil.getProjectProperty("SAM_URL");
        if (samUrl == null || samUrl.trim().isEmpty()) {
            throw new Exception("SAM_URL is not configured");
        }
        ResultSet rs = DatabaseUtil.getResultSet("select MSM_CUSTOMERID, MSM_RAD_LIC_NO from med_shop_mast");
        try {
            if (rs.next()) {
                json.put("customerId", rs.getString("MSM_CUSTOMERID"));
                json.put("orderNo", rs.getString("MSM_RAD_LIC_NO"));
            }
        } finally {
            DatabaseUtil.closeResultSet(rs);
        }
        String url = samUrl + "/service/handle_json_request.php";
        logger.log(Level.INFO, "[" + json.optString("purpose") + "] posting to " + url + " : " + json);
        Response response = ClientBuilder.newClient().target(url).request()
                .post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON_TYPE));
        String body = response.readEntity(String.class);
        logger.log(Level.INFO, "[" + json.optString("purpose") + "] SAM response " + response.getStatus() + " : " + body);
        if (response.getStatus() != 200) {
            throw new Exception("SAM answered " + response.getStatus() + " : " + body);
        }
        return body;
    }
}
