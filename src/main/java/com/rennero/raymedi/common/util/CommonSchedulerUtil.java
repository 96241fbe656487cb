package com.rennero.raymedi.common.util;

import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The one Quartz scheduler of the application and helpers around it. The scheduler
 * is made and started on first use, with its jobs in memory (Quartz's default RAMJobStore).
 */
public class CommonSchedulerUtil {

    private static final Logger logger = Logger.getLogger("CommonSchedulerUtil.class");

    private static Scheduler scheduler;

    /** The started scheduler of the application. */
    public static synchronized Scheduler getScheduler() throws SchedulerException {
        if (scheduler == null || scheduler.isShutdown()) {
            Properties props = new Properties();
            props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "RayMediScheduler");
            props.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
            props.setProperty("org.quartz.threadPool.threadCount", "5");
            props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
            Scheduler sch = new StdSchedulerFactory(props).getScheduler();
            sch.start();
            scheduler = sch;
            logger.log(Level.INFO, "Scheduler started: " + sch.getSchedulerName());
        }
        return scheduler;
    }

    public static JobDetail createJobDetail(String jobName, String groupName, Class<? extends Job> jobClass) {
        return JobBuilder.newJob(jobClass).withIdentity(jobName, groupName).build();
    }

    /** A trigger that fires by the cron expression (Quartz form: seconds first, spaces or tabs between fields). */
    public static CronTrigger createCronTrigger(String triggerName, String groupName, String cronExpression) {
        return TriggerBuilder.newTrigger().withIdentity(triggerName, groupName)
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression.trim())).build();
    }

    /** A trigger that fires once at startTime. */
    public static SimpleTrigger createSimpleTrigger(String triggerName, String groupName, Date startTime) {
        return TriggerBuilder.newTrigger().withIdentity(triggerName, groupName).startAt(startTime)
                .withSchedule(SimpleScheduleBuilder.simpleSchedule()).build();
    }

    /** Schedules the job with the trigger; a job or trigger of the same name is replaced. */
    public static void scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
        getScheduler().scheduleJob(jobDetail, Collections.singleton(trigger), true);
        logger.log(Level.INFO, "Scheduled job " + jobDetail.getKey() + " with trigger " + trigger.getKey());
    }

    public static boolean isJobExists(String jobName, String groupName) throws SchedulerException {
        return getScheduler().checkExists(new JobKey(jobName, groupName));
    }

    public static boolean isTriggerExists(String triggerName, String groupName) throws SchedulerException {
        return getScheduler().checkExists(new TriggerKey(triggerName, groupName));
    }

    /** Removes the trigger (and so its job, when no other trigger keeps it). */
    public static void unScheduleTrigger(String triggerName, String groupName) {
        try {
            boolean removed = getScheduler().unscheduleJob(new TriggerKey(triggerName, groupName));
            logger.log(Level.INFO, "Unschedule trigger " + groupName + "." + triggerName + ": " + removed);
        } catch (SchedulerException e) {
            logger.log(Level.SEVERE, "Cannot unschedule trigger " + groupName + "." + triggerName, e);
        }
    }
}
