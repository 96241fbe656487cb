package com.rennero.raymedi.commonweb.util;

import com.rennero.raymedi.common.util.DatabaseUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Defaults of the date filters of the web reports: the first date with data
 * (DEFAULT_START_DATE, the end of the demo data when the database holds demo
 * data) and the date the "from" filters start at (DEFAULT_FROM_DATE). Null means
 * no default: the filter starts at today.
 */
public class CommonWebFilterCodeGenerator {

    private static final Logger logger = Logger.getLogger(CommonWebFilterCodeGenerator.class.getName());

    public static Date DEFAULT_START_DATE = null;
    public static Date DEFAULT_FROM_DATE = null;

    /**
     * Loads the defaults from the project properties: DEMO_DATA_TO for the start date,
     * and FROM_DATE_VALUE for the from date when FROM_DATE is Custom (dates as yyyy-MM-dd).
     */
    public static void initialize() {
        try {
            Date demoDataTo = parse(DatabaseUtil.getProjectProperty("DEMO_DATA_TO"));
            if (demoDataTo != null) {
                DEFAULT_START_DATE = demoDataTo;
            }
            if ("Custom".equalsIgnoreCase(trim(DatabaseUtil.getProjectProperty("FROM_DATE")))) {
                Date fromDate = parse(DatabaseUtil.getProjectProperty("FROM_DATE_VALUE"));
                if (fromDate != null) {
                    DEFAULT_FROM_DATE = fromDate;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while loading the default filter dates", e);
        }
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    private static Date parse(String value) throws ParseException {
        value = trim(value);
        if (value == null || value.length() < 10) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        format.setLenient(false);
        return format.parse(value.substring(0, 10));
    }
}
