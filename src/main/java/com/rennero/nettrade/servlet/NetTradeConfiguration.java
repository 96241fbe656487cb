/*
 * Handles administration commands sent as path segments after the servlet path, writing plain-text
 * status lines to the response; POST is handled the same as GET. The first segment chooses the
 * action: sending or downloading files, IP registration, reloading configuration, contact reset,
 * reprocessing failed inbound transactions, outbound generation, an HQ backup or a scheduler
 * reset. Any exception from a command is logged and reported as "Request processing failed".
 * sendOutboundTransaction is also called by InitNetTradeServlet at startup, and
 * processBackupRequest reruns its data-sync setup.
 */
package com.rennero.nettrade.servlet;

import com.rennero.common.fw.comm.communication.FileDownload;
import com.rennero.common.fw.comm.communication.FileTransactionUtil;
import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.common.fw.io.util.CommOutboundUtil;
import com.rennero.nettrade.util.BackUpGenerator;
import com.rennero.nettrade.util.BackUpValidator;
import com.rennero.nettrade.util.NTInboundProcessor;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.XFWParamGenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetTradeConfiguration extends HttpServlet {
    private static final Logger logger = Logger.getLogger("NetTrade Configuration servlet");

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException{
        doGet(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException{
        PrintWriter out = response.getWriter();
        // the request parameter is the part of the URI after the servlet path
        int m=request.getRequestURI().indexOf(request.getServletPath());
         // Skips the servlet path plus its following slash. For URI /ctx/ntconfig/sendFiles/a/b
         // with servlet path /ntconfig: indexOf is 4, m = 4+9+1 = 14, and the parameter is
         // "sendFiles/a/b".
         m=m+request.getServletPath().length()+1;
        // Math.min keeps the index in range when the URI ends at the servlet path. For example,
        // /ctx/ntconfig gives m 14 but length 13, so the parameter is "" and the request ends as
        // "Invalid request".
        String requestParam=request.getRequestURI().substring(Math.min(m, request.getRequestURI().length()));
        processRequest(out,requestParam);
        out.close();
    }


    private void processRequest(PrintWriter out,String requestParam){
        try{
            logger.log(java.util.logging.Level.INFO,"NetTrade Configuration request : "+requestParam);
            // String.split drops trailing empty segments, so "sendFiles/a/" has length 2, not 3. A
            // parameter made only of slashes gives length 0.
            String[] param=requestParam.split("/");
            int paramlen=param.length;
            logger.log(java.util.logging.Level.INFO,"Param length : "+paramlen);
           if(paramlen>0){
           String paramArg=param[0];
          if("sendFiles".equalsIgnoreCase(param[0])){
                out.println("Sending pending transactions");
                // Exactly three segments pass the two arguments to sendAllProcessFiles; any other
                // count sends the pending files instead.
                if(paramlen==3){
                    FileTransactionUtil fu = new FileTransactionUtil();
                    fu.sendAllProcessFiles(param[1], param[2]);
                }else{
                    FileTransactionUtil fu = new FileTransactionUtil();
                    fu.sendPendingFiles();
                }
           }else if("downloadFiles".equalsIgnoreCase(param[0])){
                out.println("Downloading files from Central Server");
                FileDownload.download(out);
           }else if("registerIP".equalsIgnoreCase(param[0])){
                String resp=CmnlUtil.registerIP();
                out.println(resp);
           }else if("initconfig".equalsIgnoreCase(param[0])){
                InitNetTradeServlet.updateDynamicProperties();
                out.println("Configuration update successful");
           }else if("initcontact".equalsIgnoreCase(param[0])){
                if(paramlen==3){
                   boolean status= CmnlUtil.resetContactDefault(param[1],param[2]);
                   if (status) {
                      out.println("Contact update successful");
                   } else {
                      out.println("Contact update failed. Invalid contact");
                   }
                }else{
                   out.println("Invalid request");
                }
           }else if("importFailedTrans".equalsIgnoreCase(param[0])){
                out.println("Processing pending transactions...");
                out.println("");
                out.println("");
                NTInboundProcessor mi=new NTInboundProcessor();
                mi.processPendingTransactions(out);
           }else if("sendTrans".equalsIgnoreCase(param[0])){
                out.println("Sending outbound transactions...");
                // Requires a second segment; without it the index error is caught and reported as
                // a failed request. The segment is URL-decoded later, so spaces arrive encoded,
                // e.g. "900418%20PARAM_MASTER_ID%3D900418". The boolean result is ignored here.
                NetTradeConfiguration tigobj=new NetTradeConfiguration();
                tigobj.sendOutboundTransaction(out,param[1]);

           }else if("hqbackup".equalsIgnoreCase(param[0])){
               // Takes the backup type from the second segment and passes a null year, so the
               // financial year is not overridden.
               if(paramlen==2){
                   out.println("Processing HQ Backup request...");
                   processBackupRequest(param[1],null);
                   out.println("Processing HQ Backup Completed...");
               }else{
                   out.println("Invalid HQ Backup request...");
               }

           }else if("resetTrigger".equalsIgnoreCase(paramArg)){
               CmnlUtil.resetCommunicationTrigger();
               out.println("Scheduler reset");
           }else{
                out.println("Invalid request");
           }
        }else{
            out.println("Invalid request");
        }

        }catch(Exception e){
            out.println("Request processing failed");
            logger.log(java.util.logging.Level.SEVERE, e.getMessage(),e);
         }
    }

    /**
     * Reruns the data-sync setup and cron initialization for every request type, but takes a
     * backup only for "reg". A non-empty tranYear replaces the shared financial year for that
     * backup. Afterwards the year is set back to InitNetTradeServlet.dbYear.
     */
    public void processBackupRequest(String requestType,String tranYear) {
        InitNetTradeServlet.initDataSync();
        BackUpGenerator bg=new BackUpGenerator();
        BackUpValidator bv = new BackUpValidator();
        bv.cronInit();
               if ("reg".equalsIgnoreCase(requestType)) {
                    if (CommonUtil.isNotNull(tranYear)) {
                        BackUpValidator.financialyear = tranYear;
                     }
                     bg.takeBackup("Manual");
                     BackUpValidator.financialyear = InitNetTradeServlet.dbYear;
                 }
               
    } 


    /** Generates and sends the outbound transaction; false when that failed. */
    public boolean sendOutboundTransaction(PrintWriter out,String paramArgs){
        Connection con=null;
        try {
            HashMap<String,String> paramvalues=new HashMap<String,String>();
            HashMap<String,Object> paramObject=new HashMap<String,Object>();
            HashMap<String,String> genInfo=new HashMap<String,String>();
            String params=URLDecoder.decode(paramArgs, "UTF-8");
            logger.log(Level.INFO,"Outbound generation param string : "+params);
            // Space-separated tokens: the first is the master id, the rest are key=value. Keys
            // containing "geninfo." go to genInfo with the prefix removed; others go to
            // paramvalues. A missing value becomes "", and text after a second '=' is dropped.
            // "900418 PARAM_MASTER_ID=900418 geninfo.user=x" yields masterId 900418,
            // PARAM_MASTER_ID 900418 and user x.
            String[] args=params.split(" ");
            // Length 0 occurs only for a string of spaces; that case prints the invalid message
            // when a writer is given and still returns true.
            if(args.length>0){
            String masterId=args[0];
            logger.log(Level.INFO,"Outbound arg0 : "+masterId);
            for(int i=1;i<args.length;i++){
                logger.log(Level.INFO,"Outbound arg"+i+" : "+args[i]);
                String[] arrVal=args[i].split("=");
                if (arrVal[0].contains("geninfo.")) {
                    if(arrVal.length<2){
                      genInfo.put(arrVal[0].replaceAll("geninfo.", ""), "");
                     }else{
                     genInfo.put(arrVal[0].replaceAll("geninfo.", ""), arrVal[1]);
                 }
                } else {
                     if(arrVal.length<2){
                     paramvalues.put(arrVal[0], "");
                     }else{  paramvalues.put(arrVal[0], arrVal[1]);
                     }
                 }
                 }
                con=ConnectionUtil.getConnection();
                CommOutboundUtil ob=new CommOutboundUtil();
                // The master id used for parameter generation comes from the PARAM_MASTER_ID pair,
                // not the first token, and is null when that pair is absent.
                String paramMastId=paramvalues.get("PARAM_MASTER_ID");
                XFWParamGenerator.paramGeneration(paramMastId, paramvalues, con);
                ob.setParamForOutbound (con,paramvalues,paramvalues,genInfo);
                ob.sendOutbound(con, null,masterId, paramvalues, paramObject, genInfo);
            }else if(out!=null){
                out.println("Invalid request : "+paramArgs);
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }finally{
            if(con!=null){
                DatabaseUtil.closeConnection(con);
            }
        }
    }
}
