/*
 * Reads the mail settings from hq_email_config into a property-to-value map and uses them in two
 * places. startJob removes any existing trigger and builds a new cron trigger from EMAIL_SCHEDULE.
 * Each Quartz firing of execute reads the table again, so later changes to status, receivers,
 * sender, subject or content take effect without rescheduling. stopJob finds and removes the
 * trigger by the same fixed name and group that startJob uses. Errors in start and stop are only
 * logged, while a failing send is logged and rethrown to Quartz.
 */
package com.rennero.raymedi.commonweb.util;

import com.rennero.raymedi.common.api.SMSJobsInterface;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The scheduled e-mail process. Its settings are the HEC_PROP / HEC_VALUE rows of
 * hq_email_config: EMAIL_FROM, EMAIL_CC, EMAIL_BCC (comma separated lists),
 * EMAIL_SUBJECT, EMAIL_CONTENT, EMAIL_STATUS (ACTIVE / INACTIVE) and EMAIL_SCHEDULE
 * (the Quartz cron expression the mail is sent on). startJob schedules the mail; each run
 * sends it, while the status is ACTIVE, through SetupConfig.defaultSendMailConfig.
 */
public class ScheduledEMailProcess implements SMSJobsInterface, Job {

    private static final Logger logger = Logger.getLogger("ScheduledEMailProcess.class");
    /**
     * The job and trigger keys are fixed, and startJob and stopJob (including the trigger lookup)
     * depend on these exact names in group DEFAULT.
     */
    private static final String JOB_NAME = "SCHEDULED_EMAIL_JOB";
    private static final String TRIGGER_NAME = "SCHEDULED_EMAIL_TRIGGER";
    private static final String GROUP = "DEFAULT";

    @Override
    public void startJob() {
        try {
            // The settings are read before the old trigger is removed. If the database read
            // throws, the catch below runs and the current schedule stays in place.
            Map<String, String> conf = readConfig();
            // The existing trigger is removed first, so calling startJob again reschedules with
            // the current EMAIL_SCHEDULE. With a blank schedule, the mail ends up with no trigger
            // at all.
            stopJob();
            String cron = conf.get("EMAIL_SCHEDULE");
            if (cron == null || cron.trim().length() == 0) {
                logger.log(Level.SEVERE, "Scheduled e-mail has no schedule (EMAIL_SCHEDULE)");
                return;
            }
            // The job is registered by class, so Quartz creates a ScheduledEMailProcess for each
            // firing and calls execute on it.
            CommonSchedulerUtil.scheduleJob(CommonSchedulerUtil.createJobDetail(JOB_NAME, GROUP, ScheduledEMailProcess.class),
                    CommonSchedulerUtil.createCronTrigger(TRIGGER_NAME, GROUP, cron.trim()));
            logger.log(Level.INFO, "Scheduled e-mail started with cron expression: " + cron);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while starting the scheduled e-mail", e);
        }
    }

    @Override
    public void stopJob() {
        try {
            // When nothing is scheduled, this does nothing, which makes stopJob safe to call
            // before any start.
            if (CommonSchedulerUtil.isTriggerExists(TRIGGER_NAME, GROUP)) {
                CommonSchedulerUtil.unScheduleTrigger(TRIGGER_NAME, GROUP);
                logger.log(Level.INFO, "Scheduled e-mail stopped");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while stopping the scheduled e-mail", e);
        }
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            Map<String, String> conf = readConfig();
            // equalsIgnoreCase is false for null, so a missing EMAIL_STATUS row counts as
            // inactive, while "active" in any case matches.
            if (!"ACTIVE".equalsIgnoreCase(conf.get("EMAIL_STATUS"))) {
                logger.log(Level.INFO, "Scheduled e-mail is not active: nothing sent");
                return;
            }
            // Only CC and BCC carry receivers, because the to-list passed to postMail is null. For
            // example, EMAIL_CC "a@x,b@x" with no EMAIL_BCC gives two receivers and the mail is
            // sent.
            String[] cc = split(conf.get("EMAIL_CC"));
            String[] bcc = split(conf.get("EMAIL_BCC"));
            if (cc.length == 0 && bcc.length == 0) {
                logger.log(Level.SEVERE, "Scheduled e-mail has no receivers: nothing sent");
                return;
            }
            SendMailAuthenticationUtil.postMail(SetupConfig.defaultSendMailConfig, null, cc, bcc, conf.get("EMAIL_FROM"),
                    conf.get("EMAIL_SUBJECT"), conf.get("EMAIL_CONTENT"));
            logger.log(Level.INFO, "Scheduled e-mail sent");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending the scheduled e-mail", e);
            // Rethrowing lets Quartz record this firing as failed instead of successful.
            throw new JobExecutionException(e);
        }
    }

    private static Map<String, String> readConfig() throws Exception {
        Map<String, String> conf = new HashMap<String, String>();
        ResultSet rs = null;
        try {
            // Each row becomes one map entry. If a HEC_PROP appears twice, the row read last wins.
            rs = DatabaseUtil.getResultSet("select HEC_PROP, HEC_VALUE from hq_email_config");
            while (rs.next()) {
                conf.put(rs.getString(1), rs.getString(2));
            }
        } finally {
            // Runs in finally, so the result set is closed even when reading a row throws.
            DatabaseUtil.closeResultSet(rs);
        }
        return conf;
    }

    private static String[] split(String addresses) {
        // Null or blank gives an empty array, which execute treats as no receivers. Other values
        // are split on commas without trimming, so "a@x, b@x" yields "a@x" and " b@x".
        if (addresses == null || addresses.trim().length() == 0) {
            return new String[0];
        }
        return addresses.split(",");
    }
}
