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

public final class MIPOSUtil {
    private MIPOSUtil() {
    }
    
    private static Logger logger = Logger.getLogger("MIPOSUtil.class");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHH:mm:ss", Locale.ENGLISH);
    private static final int MAX_TENANTS = 100; // tenants of one export, from 1
    private static String[][] fileNames = new String[MAX_TENANTS + 1][10];
    private static String[][] ftpHosts = new String[MAX_TENANTS + 1][10];
    private static String[][] ftpUsers = new String[MAX_TENANTS + 1][10];
    private static String[][] ftpPasswords = new String[MAX_TENANTS + 1][10];
    private static int fileIndex = 0;
    private static int tenantIndex = 0;
    private static int sequenceNo = 0;
    private static File currentFile;
    private static String lastTenantCode = "";
    private static String lastCounterCode = "";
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

        if (args.length < 2) {
            logger.log(Level.INFO, "Number of arguments is 0 ");
            logger.log(Level.INFO, usage);
            System.exit(1);
        }
        if (args[0] != null) {
            domainName = args[0];
        }
        if (args.length == 2) {
            Date date = new Date();
            dateArg = dateFormat.format(date);
        } else {
            dateArg = args[2];
        }
        if (args[1] != null) {
            flag = args[1];
        }
        folderPath.append(System.getProperty("catalina.home") + File.separator +
            ".." + File.separator + "WebReporter" + File.separator);
        folderPath.append(new StringBuilder().append("MIPOS").append(File.separator).toString());
        if (!domainName.equalsIgnoreCase("localhost")) {
            folderPath.append(new StringBuilder().append(domainName).append(File.separator).toString());
        }
        File folder = new File(folderPath.toString());
        if (!fileExists(folderPath.toString())) {
            folder.mkdirs();
        }
        try {
            SetupConfig.connection_standalone = true;
            connection = ConnectionUtil.getConnection();
            Date date = dateFormat.parse(dateArg);
            Calendar calendar;
            (calendar = Calendar.getInstance()).setTime(date);
            calendar.add(5, -1);
            prevDate = calendar.getTime();
            prevDateArg = dateFormat.format(prevDate);
            logger.log(Level.INFO, new StringBuilder().append("domain_name").append(domainName).append(";date_arg=").append(dateArg).append(";prev_date_arg=").append(prevDateArg).append((Object) folderPath).toString());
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

    private static boolean fileExists(String fileName) {
        boolean filecheck = false;
        try {
            File file;
            filecheck = (file = new File(fileName)).exists();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception", e);
        }
        return filecheck;
    }
    
    private static String formatNumber(double number, int decimal) {
        double pow = Math.pow(10, decimal);
        double value = Math.round(number * pow) / pow;
        String decimalStr = "##0";
        if (decimal > 0) {
            decimalStr = new StringBuilder().append(decimalStr).append(".").toString();
            for (int i = 0; i < decimal; i++) {
                decimalStr = new StringBuilder().append(decimalStr).append("0").toString();
            }
        }
        DecimalFormat decimalFormat;
        return (decimalFormat = new DecimalFormat(decimalStr)).format(value);
    }
    
    private static void exportDailyBills(Connection con, String folderPath, String dateArg, 
        String prevDate, String balanceTran) {

        ResultSet rs1;
        ResultSet rs2;
        ResultSet rs = null;
        rs1 = null;
        rs2 = null;
        String sqlQuery = "";
        boolean isRegistered = false;
        try {
            sqlQuery = new StringBuilder().append("Select  tenant_id, Seq_no,cn_ctr_code,cm_no,CM_FTP_IP,CM_FTP_USER,CM_FTP_PWD,")
                    .append("max(log_id) login_id from view_MI_tenantList inner join view_MI_counterList on cm_no = tenantCode ")
                    .append("inner join view_mi on cn_ctr_code = counter_code where tenant_id <> '0' and bill_date = '")
                    .append(dateArg)
                    .append("' and cm_no > '0'  group by tenant_id, Seq_no,cn_ctr_code, cm_no, CM_FTP_IP, CM_FTP_USER,CM_FTP_PWD order by cm_no").toString();
            logger.log(Level.INFO, sqlQuery);
            rs = DatabaseUtil.getResultSet(con, sqlQuery);
            while (rs.next()) {
                isRegistered = true;
                String lastBillNo = prepareTenantFile(con,rs, folderPath, dateArg, prevDate);
                currentFile = new File(folderPath + fileNames[tenantIndex][fileIndex - 1]);
                lastCounterCode = rs.getString("cn_ctr_code");
                lastTenantCode = rs.getString("cm_no");
                try {
                    sqlQuery = new StringBuilder().append("Select Bill_No,bill_date,bill_time,log_id,")
                          .append("bill_amount,Bill_discamt,cess,Charge,vat_amt,other_charge,disc_perc,")
                          .append("sale_amount,Tag,Ref_Receipt,Change_amt,cashamt,chequeamt,couponamt,")
                          .append("cardamt,rndtype,rnd,creditamt,rep_code,max(Inc_Tax) Inc_Tax,case when vat_amt = 0 ")
                          .append("then 'Y' else 'N' end exempt,Description from View_MI Where counter_code = '")
                          .append(rs.getString("cn_ctr_code")).append("' and bill_date = '").append(dateArg)
                          .append("' Group By Bill_No,bill_date,bill_time,log_id,bill_amount,Bill_discamt,cess,Charge,vat_amt,")
                          .append("other_charge,disc_perc,sale_amount,Tag,Ref_Receipt,Change_amt,cashamt,")
                          .append("chequeamt,couponamt,cardamt,rndtype,rnd,creditamt,rep_code,Description order by bill_no ").toString();
                    rs1 = DatabaseUtil.getResultSet(con, sqlQuery);
                    while (rs1.next()) {
                        String line;
                        // bill header record
                        logger.log(Level.INFO, new StringBuilder().append(line = new StringBuilder().append("101|")
                        	.append(rs1.getString("Bill_No")).append("|").append("1").append("|")
                            .append(timestampFormat.format(rs1.getDate("bill_date")).substring(0, 8)).append("|")
                            .append(rs1.getString("bill_time").substring(11, 19)).append("|")
                            .append(rs1.getString("log_id")).append("|").append("|")
                            .append(rs1.getString("Ref_Receipt")).append("|").append("|")
                            .append(rs1.getString("REP_CODE")).append("|").append("|").append("0")
                            .append("|").append(balanceTran).append("|").append(rs1.getString("Tag"))
                            .append("\r\n").toString()).toString());
                        bufferedWriter.append(line);
                        try {
                            sqlQuery = new StringBuilder().append("Select item_code,item_qty,max_rate,item_rate,rate_diff,tax_code,")
                                .append("Item_discamt,dept_name,item_Amount,Item_taxamt,case when Item_disc_perc = 0 and Item_discamt")
                                .append(" <> 0 then Item_discamt else item_disc_perc end disc_perc,disc_sign,catg_name From View_MI")
                                .append(" where Bill_No ='").append(rs1.getString("Bill_No")).append("' and counter_code = '")
                                .append(rs.getString("cn_ctr_code")).append("'").toString();
                            rs2 = DatabaseUtil.getResultSet(con, sqlQuery);
                            while (rs2.next()) {
                                // bill item record
                                logger.log(Level.INFO, new StringBuilder().append(line = new StringBuilder().append("111|")
                                	.append(rs2.getString("item_code")).append("|")
                                    .append(formatNumber(rs2.getDouble("item_qty"), 3)).append("|")
                                    .append(formatNumber(rs2.getDouble("max_rate"), 2)).append("|")
                                    .append(formatNumber(rs2.getDouble("item_rate"), 2)).append("|")
                                    .append(rs2.getString("rate_diff")).append("|")
                                    .append(rs2.getString("tax_code")).append("|").append("|")
                                    .append(formatNumber(rs2.getDouble("item_discamt"), 2)).append("|")
                                    .append(rs2.getString("dept_name")).append("|")
                                    .append(rs2.getString("Catg_Name")).append("|").append("|")
                                    .append("Y").append("|").append(formatNumber(rs2.getDouble("item_Amount"), 2))
                                    .append("|").append(formatNumber(rs2.getDouble("disc_perc"), 2)).append("|")
                                    .append(rs2.getString("disc_sign")).append("|")
                                    .append(formatNumber(rs2.getDouble("item_taxamt"), 2))
                                    .append("|\r\n").toString()).toString());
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
                        if (rs2 != null) {
                            try {
                                rs2.close();
                                rs2 = null;
                            } catch (Exception e) {
                                logger.log(Level.INFO, "rs1 Recordset close issue", e);
                            }
                        }
                        // bill totals record
                        logger.log(Level.INFO, new StringBuilder().append(line = new StringBuilder().append("121|")
                        	.append(formatNumber(rs1.getDouble("sale_amount"), 2)).append("|")
                            .append(formatNumber(rs1.getDouble("bill_discamt"), 2)).append("|")
                            .append(formatNumber(rs1.getDouble("cess"), 2)).append("|")
                            .append(formatNumber(rs1.getDouble("charge"), 2)).append("|")
                            .append(formatNumber(rs1.getDouble("vat_amt"), 2)).append("|")
                            .append(rs1.getString("Inc_Tax")).append("|")
                            .append(rs1.getString("exempt")).append("|").append("|")
                            .append(formatNumber(rs1.getDouble("other_charge"), 2)).append("|")
                            .append(formatNumber(rs1.getDouble("disc_perc"), 2)).append("|")
                            .append(formatNumber(rs1.getDouble("Rnd"), 2)).append("\r\n").toString()).toString());
                        bufferedWriter.append(line);
                        // payment records, one per non-zero tender
                        if (rs1.getDouble("cashamt") != 0) {
                            logger.log(Level.INFO, new StringBuilder().append(line = new StringBuilder().append("131|").append("T")
                            	.append("|").append("CASH").append("|").append("INR").append("|")
                                .append("1.00").append("|").append(formatNumber(rs1.getDouble("cashamt"), 2))
                                .append("|").append("|").append("|")
                                .append(formatNumber(rs1.getDouble("cashamt"), 2)).append("\r\n").toString()).toString());
                            bufferedWriter.append(line);
                        }
                        if (rs1.getDouble("chequeamt") != 0) {
                            logger.log(Level.INFO, new StringBuilder().append(line = new StringBuilder().append("131|")
                            	.append("T").append("|").append("CHEQUE").append("|")
                                .append("INR").append("|").append("1.00").append("|")
                                .append(formatNumber(rs1.getDouble("chequeamt"), 2)).append("|")
                                .append("|").append("|").append(formatNumber(rs1.getDouble("chequeamt"), 2))
                                .append("\r\n").toString()).toString());
                            bufferedWriter.append(line);
                        }
                        if (rs1.getDouble("couponamt") != 0) {
                            logger.log(Level.INFO, new StringBuilder().append(line = new StringBuilder().append("131|")
                            	.append("T").append("|").append("COUPON").append("|")
                                .append("INR").append("|").append("1.00").append("|")
                                .append(formatNumber(rs1.getDouble("couponamt"), 2)).append("|").append("|")
                                .append("|").append(formatNumber(rs1.getDouble("couponamt"), 2))
                                .append("\r\n").toString()).toString());
                            bufferedWriter.append(line);
                        }
                        if (rs1.getDouble("creditamt") != 0) {
                            logger.log(Level.INFO, new StringBuilder().append(line = new StringBuilder().append("131|")
                            	.append("T").append("|").append("CREDIT").append("|")
                                .append("INR").append("|").append("1.00").append("|")
                                .append(formatNumber(rs1.getDouble("creditamt"), 2)).append("|").append("|")
                                .append("|").append(formatNumber(rs1.getDouble("creditamt"), 2))
                                .append("\r\n").toString()).toString());
                            bufferedWriter.append(line);
                        }
                        if (rs1.getDouble("cardamt") != 0) {
                            logger.log(Level.INFO, new StringBuilder().append(line = new StringBuilder().append("131|")
                            	.append("T").append("|").append(rs1.getString("Description"))
                                .append("|").append("INR").append("|").append("1.00").append("|")
                                .append(formatNumber(rs1.getDouble("cardamt"), 2)).append("|")
                                .append("|").append("|").append(formatNumber(rs1.getDouble("cardamt"), 2))
                                .append("\r\n").toString()).toString());
                            bufferedWriter.append(line);
                        }
                        if (rs1.getDouble("Change_amt") != 0) {
                            logger.log(Level.INFO, new StringBuilder().append(line = new StringBuilder().append("131|")
                            	.append("C").append("|").append("CASH").append("|")
                                .append("INR").append("|").append("1.00").append("|")
                                .append(formatNumber(rs1.getDouble("Change_amt"), 2))
                                .append("|").append("|").append("|").append(formatNumber(rs1.getDouble("Change_amt"), 2))
                                .append("\r\n").toString()).toString());
                            bufferedWriter.append(line);
                        }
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
                writeClosedRecord(rs, lastBillNo,dateArg, rs.getString("login_id"));
                bufferedWriter.flush();
                bufferedWriter.close();
            }

            if (!isRegistered) {
                exportTenantFiles(con, folderPath, dateArg, prevDate);
            }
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
    
    private static void exportTenantFiles(Connection con, String folderPath, String dateArg, 
        String prevDate) {
        ResultSet rs;
        rs = null;
        try {
            String sqlQuery = new StringBuilder().append("Select  tenant_id, Seq_no,cn_ctr_code,cm_no,CM_FTP_IP,CM_FTP_USER,CM_FTP_PWD ")
                .append("from view_MI_tenantList inner join view_MI_counterList on cm_no = tenantCode inner join view_mi on cn_ctr_code = ")
                .append("counter_code where tenant_id <> '0' and cm_no > '0' ")
                .append(" group by tenant_id, Seq_no,cn_ctr_code, cm_no, CM_FTP_IP, CM_FTP_USER,CM_FTP_PWD order by cm_no").toString();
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
    
    private static void writeClosedRecord(ResultSet rs, String lastBillNo, String billDate, String login) throws Exception {
        Date date = new Date();
        String timestamp = timestampFormat.format(date);
        String line = new StringBuilder().append("1|").append("CLOSED").append("|").append(rs.getString("tenant_id"))
            .append("|").append(rs.getString("cn_ctr_code")).append("|")
            .append(lastBillNo).append("|").append(sequenceNo).append("|")
            .append(timestamp.substring(0, 8)).append("|").append(timestamp.substring(8, 16))
            .append("|").append(login).append("|").append(billDate.substring(0, 10).replaceAll("-", ""))
            .append("\r\n").toString();
        logger.log(Level.INFO, new StringBuilder().append(line).toString());
        bufferedWriter.append(line);
    }
    
    // Opens a new export file when the counter changes and writes its OPENED record.
    private static String prepareTenantFile(Connection con,ResultSet rs, String folderPath, String dateArg, String prevDate) throws Exception {
        ResultSet rs1 = null;
        String lastBillNo = "0";
        if (!lastCounterCode.equalsIgnoreCase(rs.getString("cn_ctr_code"))) {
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
            fileNames[tenantIndex][fileIndex] = new StringBuilder().append("t").append(rs.getString("tenant_id"))
                .append("_").append(rs.getString("cn_ctr_code")).append("_")
                .append(sequenceNo).append("_").append(fileTime)
                .append(".txt").toString();
            ftpHosts[tenantIndex][fileIndex] = rs.getString("CM_FTP_IP");
            ftpUsers[tenantIndex][fileIndex] = rs.getString("CM_FTP_USER");
            ftpPasswords[tenantIndex][fileIndex] = rs.getString("CM_FTP_PWD");
            logger.log(Level.INFO, new StringBuilder().append("fileName[fileCount]").append(fileNames[tenantIndex][fileIndex]).toString());
            currentFile = new File(folderPath + fileNames[tenantIndex][fileIndex]);
            fileWriter = new FileWriter(currentFile.getAbsoluteFile());
            bufferedWriter = new BufferedWriter(fileWriter);
            if (!currentFile.exists()) {
                currentFile.createNewFile();
            }
            if (sequenceNo > 9999) {
                sequenceNo = 1;
            }
            if (sequenceNo == 9999) {
                DatabaseUtil.executeQuery(con, new StringBuilder().append("Update med_tenant_master set mtm_seq_no = 0 where mtm_tenant_code =").append(rs.getInt("cm_no")).toString());
            } else {
                DatabaseUtil.executeQuery(con, new StringBuilder().append("Update med_tenant_master set mtm_seq_no = ").append(sequenceNo).append(" where mtm_tenant_code =").append(rs.getInt("cm_no")).toString());
            }
            try {
                if ((rs1 = DatabaseUtil.getResultSet(con, new StringBuilder().append("Select max(bill_no) last_bill from View_MI where counter_code = '").append(rs.getString("cn_ctr_code")).append("' and TAG <> 'SR' and bill_date <= '").append(prevDate).append("'").toString())).next()) {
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
            String line = new StringBuilder().append("1|").append("OPENED").append("|").append(rs.getString("tenant_id"))
                .append("|").append(rs.getString("cn_ctr_code")).append("|").append(lastBillNo)
                .append("|").append(sequenceNo).append("|").append(timestamp.substring(0, 8))
                .append("|").append(timestamp.substring(8, 16)).append("|").append("admin")
                .append("|").append(dateArg.substring(0, 10).replaceAll("-", "")).append("\r\n").toString();
            logger.log(Level.INFO, new StringBuilder().append(line).toString());
            bufferedWriter.write(line);
            fileIndex++;
        }
        return lastBillNo;
    }

    // Writes an FTP script per tenant; on Windows the script is also run.
    private static void uploadFiles(String folderPath, String[][] uploadFileName, String[][] hostname, String[][] userName, String[][] password) {
        BufferedWriter bufferedWriter = null;
        String osName = System.getProperty("os.name");
        try {
            for (int j = 1; j < uploadFileName.length; j++) {
                if (osName.indexOf("Windows") >= 0) {
                    String[] commands = new String[4];
                    if (uploadFileName[j][0] != null) {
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
                        bufferedWriter.write(new StringBuilder().append("echo user ").append(userName[j][0]).append("> ftpcmd.dat").toString());
                        bufferedWriter.newLine();
                        bufferedWriter.write(new StringBuilder().append("echo ").append(password[j][0]).append(">> ftpcmd.dat").toString());
                        bufferedWriter.newLine();
                        bufferedWriter.write("echo bin>> ftpcmd.dat");
                        bufferedWriter.newLine();
                    }
                    for (int i = 0; i < 10 && uploadFileName[j][i] != null; i++) {
                        bufferedWriter.write(new StringBuilder().append("echo put ").append(folderPath).append(uploadFileName[j][i]).append(">> ftpcmd.dat").toString());
                        bufferedWriter.newLine();
                    }
                    if (uploadFileName[j][0] != null) {
                        bufferedWriter.write("echo quit>> ftpcmd.dat");
                        bufferedWriter.newLine();
                        bufferedWriter.write(new StringBuilder().append("ftp -n -s:ftpcmd.dat ").append(hostname[j][0]).toString());
                        bufferedWriter.newLine();
                        bufferedWriter.write("del ftpcmd.dat");
                        bufferedWriter.newLine();
                        bufferedWriter.write("exit");
                        bufferedWriter.newLine();
                        bufferedWriter.flush();
                        bufferedWriter.close();
                        Process process;
                        (process = Runtime.getRuntime().exec(commands)).waitFor();
                    }
                } else {
                    if (uploadFileName[j][0] != null) {
                        File file;
                        if ((file = new File(folderPath + "MIPOS" + j + ".sh")).exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                        FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
                        bufferedWriter = new BufferedWriter(fileWriter);
                        bufferedWriter.write(new StringBuilder().append("HOST=").append(hostname[j][0]).toString());
                        bufferedWriter.newLine();
                        bufferedWriter.write(new StringBuilder().append("USR=").append(userName[j][0]).toString());
                        bufferedWriter.newLine();
                        bufferedWriter.write(new StringBuilder().append("PASS=").append(password[j][0]).toString());
                        bufferedWriter.newLine();
                        bufferedWriter.write("pftp -inv $HOST  << EOF");
                        bufferedWriter.newLine();
                        bufferedWriter.write("user $USR $PASS");
                        bufferedWriter.newLine();
                    }
                    for (int i = 0; i < 10 && uploadFileName[j][i] != null; i++) {
                        bufferedWriter.write(new StringBuilder().append("put ").append(uploadFileName[j][i]).toString());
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
            logger.log(Level.INFO, "Exception", e);
        }
    }

}
