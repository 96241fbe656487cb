/*
 * Quartz job that registers the server IP through WebReporterUtil.doRegisterIP about 45 seconds
 * after doScheduleJob is called.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.CommonSchedulerUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that registers the server IP shortly after the server is started.
 *
 */
public class LazyInitJob implements Job {

    private static final Logger logger = Logger.getLogger("LazyInitJob.class");

    /**
     * Job will be scheduled for 45 seconds from now
     *
     * @throws Exception
     */
    public static void doScheduleJob() throws Exception {
        JobDetail job;
        // The job LazyInitJob and the trigger LazyInitJobTrigger both sit in the DEFAULT group,
        // and the simple trigger starts at startTime.
        job = CommonSchedulerUtil.createJobDetail("LazyInitJob", "DEFAULT", LazyInitJob.class);
        // The start time is the current time plus 45 * 1000 = 45000 milliseconds.
        long lDate = System.currentTimeMillis() + (45 * 1000);
        Date startTime = new Date(lDate);
        CommonSchedulerUtil.scheduleJob(job, CommonSchedulerUtil.createSimpleTrigger("LazyInitJobTrigger", "DEFAULT", startTime));
        logger.log(Level.INFO, "configure the lazy job @ datetime: " + new Date() + " with scheduled on " + startTime);
    }

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        logger.log(Level.INFO, "starting the lazy job @ datetime: " + new Date());
        // Failures are logged and not rethrown as a JobExecutionException.
        try {
            String result=WebReporterUtil.doRegisterIP();
            logger.log(Level.INFO, "update peergroup [registryipstart_call]=={0}", result);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error :: ", ex);
        }
    }
}
