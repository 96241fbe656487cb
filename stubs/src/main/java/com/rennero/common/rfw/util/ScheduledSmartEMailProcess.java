/* STAND-IN: for the Smart Reports framework's scheduled e-mail process
 * (com.rennero.common.rfw.util), which the start creates by name. The smart-report
 * mail schedules live in the Smart Reports framework, which is not part of this
 * project: the stand-in logs whether the job starts (smart reports on, srfw) and stops. */
package com.rennero.common.rfw.util;

import com.rennero.raymedi.common.api.SMSJobsInterface;
import com.rennero.raymedi.common.util.SetupConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledSmartEMailProcess implements SMSJobsInterface {

    private static final Logger logger = Logger.getLogger("ScheduledSmartEMailProcess.class");

    @Override
    public void startJob() {
        logger.log(Level.INFO, SetupConfig.callSmartReport ? "Smart report e-mail schedule started"
                : "Smart reports are not enabled (srfw): smart report e-mail schedule not started");
    }

    @Override
    public void stopJob() {
        logger.log(Level.INFO, "Smart report e-mail schedule stopped");
    }
}
