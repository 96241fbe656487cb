/*
 * Quartz job that runs the analytics update for WebReporter. The lock is static, so it is shared
 * by every job instance Quartz creates. A run that finds the lock held logs and returns instead of
 * waiting. The finally block releases the lock after the update, even when the update fails.
 */
package com.rennero.raymedi.webreporter.servlet;

import com.rennero.addon_analytics.core.SamAnalytic;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SamAnalyticsServlet implements Job {

    private static final Logger logger = Logger.getLogger(SamAnalyticsServlet.class.getSimpleName() + ".class");
    private static ReentrantLock lock = new ReentrantLock();

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        if (lock.isLocked()) {
            logger.log(Level.INFO, "**********************Sam Analytics Post Job still running*************");
            return;
        }
        try {
            lock.lock();
            logger.log(Level.INFO, "*************Sam Analytics Post Job is Called***************");
            SamAnalytic.doUpdate("WebReporter");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected Exception :: ", e);
        } finally {
            lock.unlock();
        }
    }
}
