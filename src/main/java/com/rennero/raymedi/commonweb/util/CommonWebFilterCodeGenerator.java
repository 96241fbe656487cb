package com.rennero.raymedi.commonweb.util;

import com.rennero.raymedi.webreporter.action.ReportSettingAction;

import java.util.Date;

/**
 * Defaults of the date filters of the web reports: the first date with data
 * (DEFAULT_START_DATE, the end of the demo data when the database holds demo
 * data) and the date the "from" filters start at (DEFAULT_FROM_DATE). Null means
 * no default: the filter starts at today.
 */
public class CommonWebFilterCodeGenerator {

    public static Date DEFAULT_START_DATE = null;
    public static Date DEFAULT_FROM_DATE = null;

    /** Loads the defaults from the project properties DEMO_DATA_TO, FROM_DATE and FROM_DATE_VALUE, as the report settings screen saves them. */
    public static void initialize() {
        ReportSettingAction.updateDefaultStartDateForDemo();
    }
}
