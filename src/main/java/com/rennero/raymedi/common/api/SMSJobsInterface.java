package com.rennero.raymedi.common.api;

/**
 * A scheduled job that the application can start and stop by its class name
 * (the scheduled e-mail processes).
 */
public interface SMSJobsInterface {

    /** Schedules the job (again) from its stored settings. */
    void startJob();

    /** Removes the job from the scheduler. */
    void stopJob();
}
