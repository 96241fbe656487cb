/*
 * Handles a request to regenerate the one-time password for an add-on licence and answers with a
 * JSON string carrying "generated" and "reason". processReGeneration rejects a missing request, an
 * unknown licence or an inactive licence with a reason; only an active licence reaches
 * requestRegeneration. That method posts the order number to a configured SAM URL and maps the
 * service's status and error code onto the result. When no reason was set, it falls back to a
 * generic failure.
 */
package com.rennero.raymedi.webreporter.webservice.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.webreporter.util.AddOnLicenseUtil;
import com.rennero.raymedi.webreporter.util.EcommerceUtil;
import com.rennero.raymedi.webreporter.util.pojo.AddOnProductInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReGenerateOTPDao {
    private final static Logger logger = Logger.getLogger("EcommerceLicServlet.class");
    
    /*
    * Validates the add-on licence and returns the regeneration result as json
    */
    public static String processReGeneration(String paramObject) {
    
            // The lookup is resolved before the checks, which test the request first, then the
            // lookup result, then whether the licence is active.
            AddOnProductInfo addOnProductInfo = AddOnLicenseUtil.getAddOnProductInfo(paramObject);
            //building return json
            JSONObject jsonMem = new JSONObject();
        try {
            if (paramObject == null) {
                jsonMem.put("generated", false);
                jsonMem.put("reason", "Invalid request");                
            } else if (addOnProductInfo == null) {
                jsonMem.put("generated", false);
                jsonMem.put("reason", "you don't have the license");
            } else if (!addOnProductInfo.getIsActive()) {
                jsonMem.put("generated", false);
                jsonMem.put("reason", addOnProductInfo.getLicenseStatusDesc());
            }else {
                requestRegeneration(jsonMem,addOnProductInfo);            
            }
          logger.log(Level.INFO,jsonMem.toString());
        }
        catch (JSONException e) {
            logger.log(Level.SEVERE,"JSON Exception", e);
        }        
        // If a put throws, the fields added so far are still returned.
        return jsonMem.toString();
    }
    
    /*
    * Asks the SAM service to regenerate the OTP for the add-on order
    */
    private static void requestRegeneration(JSONObject jsonMem,AddOnProductInfo addOnProductInfo) {
       // Fills jsonMem in place; every exception is logged and swallowed, leaving the fallback at
       // the end to supply a failure reason.
       String response;
       StringBuilder respStringBuilder = new StringBuilder();
       Connection conn = null;
       try {
            conn = ConnectionUtil.getConnection();                
            // The service URL comes from configuration stored under ECOMMERCE_SAM_URL and is read
            // with this connection, which is closed in finally.
            String getSamUrl = EcommerceUtil.getGetSamUrl("ECOMMERCE_SAM_URL",conn);
            URL url = new URL(getSamUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            // The request body is {"purpose":"regenerate_otp","order_no":<order number>}.
            JSONObject inputJson = new JSONObject();
            inputJson.put("purpose", "regenerate_otp");  
            inputJson.put("order_no",addOnProductInfo.getAddOnProductOrderNo());
            con.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(inputJson.toString());
            wr.flush();
            wr.close();
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // Lines are concatenated without separators, which does not affect JSON parsing.
            while((response = buffReader.readLine()) != null) {
                respStringBuilder.append(response);
            }
            buffReader.close();
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> map = objectMapper.readValue(respStringBuilder.toString(), new HashMap<String,Object> ().getClass());
            // generated is true only when status equals success, ignoring case.
            jsonMem.put("generated", map.get("status").toString().equalsIgnoreCase("success"));
            if (map.get("status").toString().equalsIgnoreCase("success")) {
                // Blanking error_code on success makes the reason fall through to the service's
                // message; for example, status SUCCESS with message "OTP sent" gives reason "OTP
                // sent".
                map.put("error_code", "");
            }
            // M001 and M003 are replaced by a fixed explanation, so status failed with error_code
            // M003 gives generated false and that text. A missing status or error_code throws, and
            // the exception is caught below.
            jsonMem.put("reason",(map.get("error_code").toString().equalsIgnoreCase("M001") 
                            || map.get("error_code").toString().equalsIgnoreCase("M003")) 
                            ? "either you did not buy the license yet or your license details are not synced yet in your POS software"
                            :map.get("message").toString());            
       }
       catch (MalformedURLException e) {
            logger.log(Level.SEVERE,"Malformed URL Exception", e);
           
       }
       catch (ProtocolException e) {
            logger.log(Level.SEVERE,"Protocol Exception", e);
           
       }
       catch (JSONException e) {
            logger.log(Level.SEVERE,"JSON Exception", e);
           
       }
       catch (IOException e) {
            logger.log(Level.SEVERE,"IO Exception", e);
          
       }
       catch (Exception e) {
            logger.log(Level.SEVERE,"Exception", e);
        
       }
       finally {
            try {
                 if(conn != null)  conn.close();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "IO Exception", e);              
            }
       }
       // Covers any exception above, including one thrown after generated was already set, and
       // forces generated back to false.
       if (!jsonMem.has("reason")) { // the service was not reached or its answer lacks the result
            jsonMem.put("generated", false);
            jsonMem.put("reason", "Unable to regenerate the OTP now, please try again later");
       }
          
    }  
}
