/*
 * Exports one day's sales bills, one pipe-delimited text file per tenant counter, and then
 * prepares FTP scripts that send each tenant's files to that tenant's server. main works out the
 * output folder and the business date, opens a database connection and runs the export only when a
 * sequence row reads "1". exportDailyBills walks the tenant counters that have bills on that date.
 * For each counter, prepareTenantFile opens a file with an OPENED record, the bills follow as
 * 101/111/121/131 records, and writeClosedRecord ends the file. When no counter has bills,
 * exportTenantFiles writes files holding only OPENED and CLOSED records. All methods share static
 * state: the current writer, the previous tenant and counter codes, the sequence number, and the
 * per-tenant tables of file names and FTP details, which uploadFiles reads last.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has only static members and a private constructor, so all work starts in main. The static
 * indexes and codes are never reset, so a second export in the same JVM would carry on from where
 * the first one left them.
 */
public final class MIPOSUtil {
    private MIPOSUtil() {
    }
    
    private static Logger logger = Logger.getLogger("MIPOSUtil.class");
    /**
     * Formats and parses the yyyy-MM-dd business date that main receives and that the SQL filters
     * compare against. This one instance is shared by every method here.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Supplies the yyMMddHHmm suffix of each export file name, taken from the clock at the moment
     * the file is opened.
     */
    private static SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
    /**
     * Produces 16 characters, yyyyMMdd followed by HH:mm:ss, so substring(0, 8) is the date part
     * and substring(8, 16) the time part in the OPENED, CLOSED and 101 records.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHH:mm:ss", Locale.ENGLISH);
    private static final int MAX_TENANTS = 100; // tenants of one export, from 1
    /**
     * Per-tenant tables filled by prepareTenantFile and read by uploadFiles. The row is
     * tenantIndex and the column is fileIndex, giving room for 10 counter files per tenant. The
     * four arrays share indexes, so entry [t][f] of each one describes the same file.
     */
    private static String[][] fileNames = new String[MAX_TENANTS + 1][10];
    private static String[][] ftpHosts = new String[MAX_TENANTS + 1][10];
    private static String[][] ftpUsers = new String[MAX_TENANTS + 1][10];
    private static String[][] ftpPasswords = new String[MAX_TENANTS + 1][10];
    /**
     * Next free column in the current tenant's row. It is reset to 0 when a new tenant starts and
     * incremented after each file is opened, so fileIndex - 1 points at the file just opened.
     */
    private static int fileIndex = 0;
    /**
     * Row of the current tenant. It starts at 0 and is incremented before the first file is
     * stored, so the first tenant lands in row 1 and row 0 stays empty.
     */
    private static int tenantIndex = 0;
    /**
     * Sequence number written into file names and into the OPENED and CLOSED records. It is seeded
     * from the tenant's Seq_no plus 1 and goes up by one for each further counter of the same
     * tenant.
     */
    private static int sequenceNo = 0;
    private static File currentFile;
    /**
     * Codes from the previous result row. prepareTenantFile compares the next row with them to
     * decide whether to open a new file and whether a new tenant has begun. Both start empty, so
     * the first row always opens a file.
     */
    private static String lastTenantCode = "";
    private static String lastCounterCode = "";
    /**
     * Writer of the file currently being filled. prepareTenantFile replaces both objects for each
     * new file, and the export loops flush and close them after the CLOSED record.
     */
    private static FileWriter fileWriter = null;
    private static BufferedWriter bufferedWriter = null;

    public static void main(String[] args) {
        String dateArg;
        Date prevDate;
        String prevDateArg;
        Connection connection = null;
        String domainName = "";
        String flag = "N";
        StringBuffer folderPath = new StringBuffer(500);
        String usage = "Example: domainname Y 'YYYY-MM-DD'";

        // Fewer than two arguments ends the process with status 1; the third argument, the date,
        // is optional.
        if (args.length < 2) {
            logger.log(Level.INFO, "Number of arguments is 0 ");
            logger.log(Level.INFO, usage);
            System.exit(1);
        }
        if (args[0] != null) {
            domainName = args[0];
        }
        // Without a date argument the export uses today, formatted as yyyy-MM-dd so it matches
        // what the SQL filters compare against.
        if (args.length == 2) {
            Date date = new Date();
            dateArg = dateFormat.format(date);
        } else {
            dateArg = args[2];
        }
        // The second argument is not checked; it is copied as is into a field of every 101 bill
        // header record.
        if (args[1] != null) {
            flag = args[1];
        }
        // Output goes under the parent of the catalina.home folder, in WebReporter/MIPOS/. A
        // subfolder named after the domain is added unless the domain is localhost, compared
        // ignoring case.
        folderPath.append(System.getProperty("catalina.home") + File.separator +
            ".." + File.separator + "WebReporter" + File.separator);
        folderPath.append("MIPOS" + File.separator);
        if (!domainName.equalsIgnoreCase("localhost")) {
            folderPath.append(domainName + File.separator);
        }
        File folder = new File(folderPath.toString());
        // mkdirs also creates any missing parent folders; its result is not checked.
        if (!fileExists(folderPath.toString())) {
            folder.mkdirs();
        }
        try {
            SetupConfig.connection_standalone = true;
            connection = ConnectionUtil.getConnection();
            // A date that is not in yyyy-MM-dd form makes parse throw. That is logged below and
            // the export is skipped, while finally still closes the connection.
            Date date = dateFormat.parse(dateArg);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The previous day is computed with Calendar, which rolls months and years, so the 1st
            // of a month yields the last day of the month before. prepareTenantFile uses it to
            // find the last bill issued before the business date.
            calendar.add(Calendar.DATE, -1);
            prevDate = calendar.getTime();
            prevDateArg = dateFormat.format(prevDate);
            logger.log(Level.INFO, "domain_name" + domainName + ";date_arg=" + dateArg + ";prev_date_arg=" + prevDateArg + folderPath);
            // The export runs only when the sequence value is exactly "1". The "0" returned for a
            // missing row or a failed query skips it, and so does a null column value.
            if ("1".equals(getMinetSeqNo(connection))) {
                exportDailyBills(connection, folderPath.toString(), dateArg, prevDateArg, flag);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception" , e);
                }
            }
        }
    }

    /**
     * Reads the serial number for transaction type GFTMINET-E from med_seq_mast and returns it as
     * text. It returns "0" when no row exists or the query throws, because the exception is only
     * logged.
     */
    private static String getMinetSeqNo(Connection con) {
        ResultSet rs = null;
        String seqNo = "0";
        try {
            rs = DatabaseUtil.getResultSet(con, "select msqm_tran_slno as slno from med_seq_mast where msqm_tran_type = 'GFTMINET-E'");
            if (rs.next()) {
                seqNo = rs.getString("slno");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in LicenseCheck", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "rs Recordset close issue in LicenseCheck", e);
                }
            }
        }
        return seqNo;
    }

    /**
     * Returns false instead of throwing when File.exists fails, for example when a security
     * manager denies read access.
     */
    private static boolean fileExists(String fileName) {
        boolean filecheck = false;
        try {
            filecheck = new File(fileName).exists();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception", e);
        }
        return filecheck;
    }
    
    /**
     * Rounds to the given number of decimals and prints exactly that many, with no grouping
     * separator. Math.round rounds halves upward, so formatNumber(2.5, 0) gives "3" and
     * formatNumber(-2.5, 0) gives "-2". formatNumber(1.5, 3) builds the pattern "##0.000" and
     * gives "1.500". The decimal symbol follows the default locale, since DecimalFormat gets no
     * explicit symbols.
     */
    private static String formatNumber(double number, int decimal) {
        double pow = Math.pow(10, decimal);
        double value = Math.round(number * pow) / pow;
        String decimalStr = "##0";
        if (decimal > 0) {
            decimalStr = decimalStr + ".";
            for (int i = 0; i < decimal; i++) {
                decimalStr = decimalStr + "0";
            }
        }
        return new DecimalFormat(decimalStr).format(value);
    }
    
    /**
     * balanceTran is the flag from main. The outer query returns one row per tenant and counter
     * with bills on dateArg, ordered by tenant code, and carries the day's highest log_id as
     * login_id for the CLOSED record. Any exception is logged and ends the remaining rows, and
     * uploadFiles is then skipped too.
     */
    private static void exportDailyBills(Connection con, String folderPath, String dateArg, 
        String prevDate, String balanceTran) {

        ResultSet rs1 = null;
        ResultSet rs2 = null;
        ResultSet rs = null;
        String sqlQuery = "";
        boolean isRegistered = false;
        try {
            sqlQuery = "Select  tenant_id, Seq_no,cn_ctr_code,cm_no,CM_FTP_IP,CM_FTP_USER,CM_FTP_PWD,"
                    + "max(log_id) login_id from view_MI_tenantList inner join view_MI_counterList on cm_no = tenantCode "
                    + "inner join view_mi on cn_ctr_code = counter_code where tenant_id <> '0' and bill_date = '"
                    + dateArg
                    + "' and cm_no > '0'  group by tenant_id, Seq_no,cn_ctr_code, cm_no, CM_FTP_IP, CM_FTP_USER,CM_FTP_PWD order by cm_no";
            logger.log(Level.INFO, sqlQuery);
            rs = DatabaseUtil.getResultSet(con, sqlQuery);
            while (rs.next()) {
                isRegistered = true;
                // This must run before lastCounterCode and lastTenantCode are updated below,
                // because it compares this row with the previous one. Its returned bill number is
                // overwritten by each bill read below.
                String lastBillNo = prepareTenantFile(con,rs, folderPath, dateArg, prevDate);
                // fileIndex - 1 is the file that prepareTenantFile opened most recently for this
                // tenant.
                currentFile = new File(folderPath + fileNames[tenantIndex][fileIndex - 1]);
                lastCounterCode = rs.getString("cn_ctr_code");
                lastTenantCode = rs.getString("cm_no");
                try {
                    // Fetches this counter's bills on the business date, one row per bill in
                    // bill_no order. Inc_Tax is the maximum over the bill's rows, and exempt is Y
                    // when the bill has no VAT.
                    sqlQuery = "Select Bill_No,bill_date,bill_time,log_id,"
                          + "bill_amount,Bill_discamt,cess,Charge,vat_amt,other_charge,disc_perc,"
                          + "sale_amount,Tag,Ref_Receipt,Change_amt,cashamt,chequeamt,couponamt,"
                          + "cardamt,rndtype,rnd,creditamt,rep_code,max(Inc_Tax) Inc_Tax,case when vat_amt = 0 "
                          + "then 'Y' else 'N' end exempt,Description from View_MI Where counter_code = '"
                          + rs.getString("cn_ctr_code") + "' and bill_date = '" + dateArg
                          + "' Group By Bill_No,bill_date,bill_time,log_id,bill_amount,Bill_discamt,cess,Charge,vat_amt,"
                          + "other_charge,disc_perc,sale_amount,Tag,Ref_Receipt,Change_amt,cashamt,"
                          + "chequeamt,couponamt,cardamt,rndtype,rnd,creditamt,rep_code,Description order by bill_no ";
                    rs1 = DatabaseUtil.getResultSet(con, sqlQuery);
                    while (rs1.next()) {
                        String line;
                        // bill header record
                        line = "101|"
                        	+ rs1.getString("Bill_No") + "|1|"
                            + timestampFormat.format(rs1.getDate("bill_date")).substring(0, 8) + "|"
                            + rs1.getString("bill_time").substring(11, 19) + "|"
                            + rs1.getString("log_id") + "||"
                            + rs1.getString("Ref_Receipt") + "||"
                            + rs1.getString("REP_CODE") + "||0"
                            + "|" + balanceTran + "|" + rs1.getString("Tag")
                            + "\r\n";
                        logger.log(Level.INFO, line);
                        bufferedWriter.append(line);
                        try {
                            // Fetches every item row of the bill for this counter. disc_perc falls
                            // back to the item discount amount when the percentage is 0 but an
                            // amount exists.
                            sqlQuery = "Select item_code,item_qty,max_rate,item_rate,rate_diff,tax_code,"
                                + "Item_discamt,dept_name,item_Amount,Item_taxamt,case when Item_disc_perc = 0 and Item_discamt"
                                + " <> 0 then Item_discamt else item_disc_perc end disc_perc,disc_sign,catg_name From View_MI"
                                + " where Bill_No ='" + rs1.getString("Bill_No") + "' and counter_code = '"
                                + rs.getString("cn_ctr_code") + "'";
                            rs2 = DatabaseUtil.getResultSet(con, sqlQuery);
                            while (rs2.next()) {
                                // bill item record
                                line = "111|"
                                	+ rs2.getString("item_code") + "|"
                                    + formatNumber(rs2.getDouble("item_qty"), 3) + "|"
                                    + formatNumber(rs2.getDouble("max_rate"), 2) + "|"
                                    + formatNumber(rs2.getDouble("item_rate"), 2) + "|"
                                    + rs2.getString("rate_diff") + "|"
                                    + rs2.getString("tax_code") + "||"
                                    + formatNumber(rs2.getDouble("item_discamt"), 2) + "|"
                                    + rs2.getString("dept_name") + "|"
                                    + rs2.getString("Catg_Name") + "||"
                                    + "Y|" + formatNumber(rs2.getDouble("item_Amount"), 2)
                                    + "|" + formatNumber(rs2.getDouble("disc_perc"), 2) + "|"
                                    + rs2.getString("disc_sign") + "|"
                                    + formatNumber(rs2.getDouble("item_taxamt"), 2)
                                    + "|\r\n";
                                logger.log(Level.INFO, line);
                                bufferedWriter.append(line);
                            }
                        } catch (Throwable t) {
                            if (rs2 != null) {
                                try {
                                    rs2.close();
                                } catch (Exception e) {
                                    logger.log(Level.INFO, "rs1 Recordset close issue", e);
                                }
                            }
                            throw t;
                        }
                        // Closed after each bill because a new item query runs for the next one.
                        if (rs2 != null) {
                            try {
                                rs2.close();
                                rs2 = null;
                            } catch (Exception e) {
                                logger.log(Level.INFO, "rs1 Recordset close issue", e);
                            }
                        }
                        // bill totals record
                        line = "121|"
                        	+ formatNumber(rs1.getDouble("sale_amount"), 2) + "|"
                            + formatNumber(rs1.getDouble("bill_discamt"), 2) + "|"
                            + formatNumber(rs1.getDouble("cess"), 2) + "|"
                            + formatNumber(rs1.getDouble("charge"), 2) + "|"
                            + formatNumber(rs1.getDouble("vat_amt"), 2) + "|"
                            + rs1.getString("Inc_Tax") + "|"
                            + rs1.getString("exempt") + "||"
                            + formatNumber(rs1.getDouble("other_charge"), 2) + "|"
                            + formatNumber(rs1.getDouble("disc_perc"), 2) + "|"
                            + formatNumber(rs1.getDouble("Rnd"), 2) + "\r\n";
                        logger.log(Level.INFO, line);
                        bufferedWriter.append(line);
                        // payment records, one per non-zero tender
                        if (rs1.getDouble("cashamt") != 0) {
                            // Each tender line repeats its amount after a rate of 1.00. For
                            // example, cashamt 250 gives 131|T|CASH|INR|1.00|250.00|||250.00.
                            line = "131|T"
                            	+ "|CASH|INR|"
                                + "1.00|" + formatNumber(rs1.getDouble("cashamt"), 2)
                                + "|||"
                                + formatNumber(rs1.getDouble("cashamt"), 2) + "\r\n";
                            logger.log(Level.INFO, line);
                            bufferedWriter.append(line);
                        }
                        if (rs1.getDouble("chequeamt") != 0) {
                            line = "131|"
                            	+ "T|CHEQUE|"
                                + "INR|1.00|"
                                + formatNumber(rs1.getDouble("chequeamt"), 2) + "|"
                                + "||" + formatNumber(rs1.getDouble("chequeamt"), 2)
                                + "\r\n";
                            logger.log(Level.INFO, line);
                            bufferedWriter.append(line);
                        }
                        if (rs1.getDouble("couponamt") != 0) {
                            line = "131|"
                            	+ "T|COUPON|"
                                + "INR|1.00|"
                                + formatNumber(rs1.getDouble("couponamt"), 2) + "||"
                                + "|" + formatNumber(rs1.getDouble("couponamt"), 2)
                                + "\r\n";
                            logger.log(Level.INFO, line);
                            bufferedWriter.append(line);
                        }
                        if (rs1.getDouble("creditamt") != 0) {
                            line = "131|"
                            	+ "T|CREDIT|"
                                + "INR|1.00|"
                                + formatNumber(rs1.getDouble("creditamt"), 2) + "||"
                                + "|" + formatNumber(rs1.getDouble("creditamt"), 2)
                                + "\r\n";
                            logger.log(Level.INFO, line);
                            bufferedWriter.append(line);
                        }
                        // Card payments are labelled with the bill's Description column instead of
                        // a fixed tender name.
                        if (rs1.getDouble("cardamt") != 0) {
                            line = "131|"
                            	+ "T|" + rs1.getString("Description")
                                + "|INR|1.00|"
                                + formatNumber(rs1.getDouble("cardamt"), 2) + "|"
                                + "||" + formatNumber(rs1.getDouble("cardamt"), 2)
                                + "\r\n";
                            logger.log(Level.INFO, line);
                            bufferedWriter.append(line);
                        }
                        // Change returned to the customer is written as cash with type C instead
                        // of T.
                        if (rs1.getDouble("Change_amt") != 0) {
                            line = "131|"
                            	+ "C|CASH|"
                                + "INR|1.00|"
                                + formatNumber(rs1.getDouble("Change_amt"), 2)
                                + "|||" + formatNumber(rs1.getDouble("Change_amt"), 2)
                                + "\r\n";
                            logger.log(Level.INFO, line);
                            bufferedWriter.append(line);
                        }
                        // Bills arrive in bill_no order, so after the loop this holds the day's
                        // last bill for the counter.
                        lastBillNo = rs1.getString("Bill_No");
                    }
                } catch (Throwable t) {
                    if (rs1 != null) {
                        try {
                            rs1.close();
                        } catch (Exception e) {
                            logger.log(Level.INFO, "rs1 Recordset close issue", e);
                        }
                    }
                    throw t;
                }
                if (rs1 != null) {
                    try {
                        rs1.close();
                        rs1 = null;
                    } catch (Exception e) {
                        logger.log(Level.INFO, "rs1 Recordset close issue", e);
                    }
                }
                // The CLOSED record ends the file, and the shared writer is closed right after it.
                // Each row of the outer query therefore needs prepareTenantFile to open a new file
                // before anything else is written.
                writeClosedRecord(rs, lastBillNo,dateArg, rs.getString("login_id"));
                bufferedWriter.flush();
                bufferedWriter.close();
            }

            // No counter had bills on the date, so files containing only OPENED and CLOSED records
            // are written for every counter instead.
            if (!isRegistered) {
                exportTenantFiles(con, folderPath, dateArg, prevDate);
            }
            // Runs after either path and reads the tables that prepareTenantFile filled.
            uploadFiles(folderPath, fileNames, ftpHosts, ftpUsers, ftpPasswords);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "rs Recordset close issue", e);
                }
            }
        }
    }
    
    /**
     * Handles a day without bills. The query has no date filter, so every tenant counter with any
     * row in view_mi gets a file. Its CLOSED record repeats the last bill before the day and uses
     * admin as the login.
     */
    private static void exportTenantFiles(Connection con, String folderPath, String dateArg, 
        String prevDate) {
        ResultSet rs = null;
        try {
            String sqlQuery = "Select  tenant_id, Seq_no,cn_ctr_code,cm_no,CM_FTP_IP,CM_FTP_USER,CM_FTP_PWD "
                + "from view_MI_tenantList inner join view_MI_counterList on cm_no = tenantCode inner join view_mi on cn_ctr_code = "
                + "counter_code where tenant_id <> '0' and cm_no > '0' "
                + " group by tenant_id, Seq_no,cn_ctr_code, cm_no, CM_FTP_IP, CM_FTP_USER,CM_FTP_PWD order by cm_no";
            rs = DatabaseUtil.getResultSet(con, sqlQuery);
            while (rs.next()) {
                String lastBillNo = prepareTenantFile(con,rs, folderPath, dateArg, prevDate);
                lastCounterCode = rs.getString("cn_ctr_code");
                lastTenantCode = rs.getString("cm_no");
                writeClosedRecord(rs, lastBillNo, dateArg, "admin");
                bufferedWriter.flush();
                bufferedWriter.close();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "rs Recordset close issue", e);
                }
            }
        }
    }
    
    /**
     * Appends the record that ends a file. It holds the tenant, counter, last bill number, current
     * sequence number, the present date and time split from timestampFormat, the login, and
     * billDate reduced to yyyyMMdd. billDate needs at least 10 characters, and a yyyy-MM-dd value
     * just loses its dashes. A file must already be open on the static writer.
     */
    private static void writeClosedRecord(ResultSet rs, String lastBillNo, String billDate, String login) throws Exception {
        Date date = new Date();
        String timestamp = timestampFormat.format(date);
        String line = "1|CLOSED|" + rs.getString("tenant_id")
            + "|" + rs.getString("cn_ctr_code") + "|"
            + lastBillNo + "|" + sequenceNo + "|"
            + timestamp.substring(0, 8) + "|" + timestamp.substring(8, 16)
            + "|" + login + "|" + billDate.substring(0, 10).replaceAll("-", "")
            + "\r\n";
        logger.log(Level.INFO, line);
        bufferedWriter.append(line);
    }
    
    // Opens a new export file when the counter changes and writes its OPENED record.
    private static String prepareTenantFile(Connection con,ResultSet rs, String folderPath, String dateArg, String prevDate) throws Exception {
        ResultSet rs1 = null;
        // Returned unchanged when the counter matches the previous row, in which case no file is
        // opened.
        String lastBillNo = "0";
        if (!lastCounterCode.equalsIgnoreCase(rs.getString("cn_ctr_code"))) {
            // A new tenant restarts the sequence from its stored Seq_no plus 1 and takes a fresh
            // row of the file tables. Another counter of the same tenant just takes the next
            // number. For example, Seq_no 41 gives 42 for the tenant's first counter and 43 for
            // its second.
            if (!lastTenantCode.equalsIgnoreCase(rs.getString("cm_no"))) {
                sequenceNo = rs.getInt("Seq_no") + 1;
                fileIndex = 0;
                tenantIndex++;
            } else {
                sequenceNo++;
            }
            Date date = new Date();
            String fileTime = fileTimeFormat.format(date);
            String timestamp = timestampFormat.format(date);
            // The name follows t<tenant_id>_<counter>_<sequence>_<yyMMddHHmm>.txt. For example,
            // tenant 7, counter C1 and sequence 42 give t7_C1_42_ followed by the minute stamp.
            fileNames[tenantIndex][fileIndex] = "t" + rs.getString("tenant_id")
                + "_" + rs.getString("cn_ctr_code") + "_"
                + sequenceNo + "_" + fileTime
                + ".txt";
            // FTP details are stored for every file, but uploadFiles reads only the first column
            // of each tenant's row.
            ftpHosts[tenantIndex][fileIndex] = rs.getString("CM_FTP_IP");
            ftpUsers[tenantIndex][fileIndex] = rs.getString("CM_FTP_USER");
            ftpPasswords[tenantIndex][fileIndex] = rs.getString("CM_FTP_PWD");
            logger.log(Level.INFO, "fileName[fileCount]" + fileNames[tenantIndex][fileIndex]);
            currentFile = new File(folderPath + fileNames[tenantIndex][fileIndex]);
            // FileWriter creates the file or empties an existing one, so the exists check below
            // normally finds the file already present.
            fileWriter = new FileWriter(currentFile.getAbsoluteFile());
            bufferedWriter = new BufferedWriter(fileWriter);
            if (!currentFile.exists()) {
                currentFile.createNewFile();
            }
            // The wrap happens after the file name is built, so only the records and the stored
            // value see the wrapped number.
            if (sequenceNo > 9999) {
                sequenceNo = 1;
            }
            // At 9999 the stored value becomes 0, so the next run's Seq_no plus 1 starts again at
            // 1. Otherwise the current number is saved as the base for the next run.
            if (sequenceNo == 9999) {
                DatabaseUtil.executeQuery(con, "Update med_tenant_master set mtm_seq_no = 0 where mtm_tenant_code =" + rs.getInt("cm_no"));
            } else {
                DatabaseUtil.executeQuery(con, "Update med_tenant_master set mtm_seq_no = " + sequenceNo + " where mtm_tenant_code =" + rs.getInt("cm_no"));
            }
            try {
                // Finds the highest bill number of this counter up to the previous day, excluding
                // the SR tag. An aggregate over no matching rows still returns one row with NULL,
                // which then replaces the "0" default.
                rs1 = DatabaseUtil.getResultSet(con, "Select max(bill_no) last_bill from View_MI where counter_code = '" + rs.getString("cn_ctr_code") + "' and TAG <> 'SR' and bill_date <= '" + prevDate + "'");
                if (rs1.next()) {
                    lastBillNo = rs1.getString("last_bill");
                }
            } finally {
                if (rs1 != null) {
                    try {
                        rs1.close();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "rs1 Recordset close issue", e);
                    }
                }
            }
            // Mirrors the CLOSED record: tenant, counter, last bill before the day, sequence, file
            // creation date and time, the fixed login admin, and the business date as yyyyMMdd.
            String line = "1|OPENED|" + rs.getString("tenant_id")
                + "|" + rs.getString("cn_ctr_code") + "|" + lastBillNo
                + "|" + sequenceNo + "|" + timestamp.substring(0, 8)
                + "|" + timestamp.substring(8, 16) + "|admin"
                + "|" + dateArg.substring(0, 10).replaceAll("-", "") + "\r\n";
            logger.log(Level.INFO, line);
            bufferedWriter.write(line);
            // Advanced only after the file is registered, so callers use fileIndex - 1 for the
            // current file.
            fileIndex++;
        }
        return lastBillNo;
    }

    // Writes an FTP script per tenant; on Windows the script is also run.
    private static void uploadFiles(String folderPath, String[][] uploadFileName, String[][] hostname, String[][] userName, String[][] password) {
        // A local writer, separate from the static one, reused for each tenant's script in turn.
        BufferedWriter bufferedWriter = null;
        String osName = System.getProperty("os.name");
        try {
            // Row 0 is skipped because tenantIndex is incremented before the first tenant is
            // stored. Rows whose first column is null produce nothing.
            for (int j = 1; j < uploadFileName.length; j++) {
                // Any os.name containing Windows takes the batch path.
                if (osName.indexOf("Windows") >= 0) {
                    String[] commands = new String[4];
                    if (uploadFileName[j][0] != null) {
                        // Each tenant gets MIPOS<j>.bat in the export folder, replacing any
                        // existing copy. The script writes the FTP login, binary mode and one put
                        // per file into ftpcmd.dat, runs ftp -n -s with it against the tenant's
                        // first host, and then deletes it.
                        File file = new File(folderPath + "MIPOS" + j + ".bat");
                        commands[0] = "cmd.exe";
                        commands[1] = "/c";
                        commands[2] = "call"; // one script at a time: they share ftpcmd.dat
                        commands[3] = folderPath + "MIPOS" + j + ".bat";
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                        FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
                        bufferedWriter = new BufferedWriter(fileWriter);
                        bufferedWriter.write("@echo off");
                        bufferedWriter.newLine();
                        // ftpcmd.dat is a relative name, so it is created in the working directory
                        // of the launched process, which exec inherits from the JVM.
                        bufferedWriter.write("echo user " + userName[j][0] + "> ftpcmd.dat");
                        bufferedWriter.newLine();
                        bufferedWriter.write("echo " + password[j][0] + ">> ftpcmd.dat");
                        bufferedWriter.newLine();
                        bufferedWriter.write("echo bin>> ftpcmd.dat");
                        bufferedWriter.newLine();
                    }
                    // Stops at the first empty slot, which matches how fileIndex fills columns
                    // from 0 without gaps.
                    for (int i = 0; i < 10 && uploadFileName[j][i] != null; i++) {
                        bufferedWriter.write("echo put " + folderPath + uploadFileName[j][i] + ">> ftpcmd.dat");
                        bufferedWriter.newLine();
                    }
                    if (uploadFileName[j][0] != null) {
                        bufferedWriter.write("echo quit>> ftpcmd.dat");
                        bufferedWriter.newLine();
                        bufferedWriter.write("ftp -n -s:ftpcmd.dat " + hostname[j][0]);
                        bufferedWriter.newLine();
                        bufferedWriter.write("del ftpcmd.dat");
                        bufferedWriter.newLine();
                        bufferedWriter.write("exit");
                        bufferedWriter.newLine();
                        bufferedWriter.flush();
                        bufferedWriter.close();
                        // waitFor blocks until this script exits before the next tenant's script
                        // is written and run.
                        Runtime.getRuntime().exec(commands).waitFor();
                    }
                } else {
                    if (uploadFileName[j][0] != null) {
                        // Other systems get MIPOS<j>.sh, which feeds a pftp session through a
                        // here-document. The script is only written here, not executed.
                        File file = new File(folderPath + "MIPOS" + j + ".sh");
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                        FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
                        bufferedWriter = new BufferedWriter(fileWriter);
                        bufferedWriter.write("HOST=" + hostname[j][0]);
                        bufferedWriter.newLine();
                        bufferedWriter.write("USR=" + userName[j][0]);
                        bufferedWriter.newLine();
                        bufferedWriter.write("PASS=" + password[j][0]);
                        bufferedWriter.newLine();
                        bufferedWriter.write("pftp -inv $HOST  << EOF");
                        bufferedWriter.newLine();
                        bufferedWriter.write("user $USR $PASS");
                        bufferedWriter.newLine();
                    }
                    for (int i = 0; i < 10 && uploadFileName[j][i] != null; i++) {
                        // Unlike the batch path, file names here have no folder, so the transfer
                        // resolves them against the directory the script is run from.
                        bufferedWriter.write("put " + uploadFileName[j][i]);
                        bufferedWriter.newLine();
                    }
                    if (uploadFileName[j][0] != null) {
                        bufferedWriter.write("bye");
                        bufferedWriter.newLine();
                        bufferedWriter.write("EOF");
                        bufferedWriter.flush();
                        bufferedWriter.close();
                    }
                }
            }
        } catch (Exception e) {
            // An error for one tenant ends the loop, so later tenants get no script.
            logger.log(Level.INFO, "Exception", e);
        }
    }

}
