/*
 * Probes the WebReporter product-version endpoint over HTTP and turns the result into a process
 * exit code: 0 on a 200 response, 1 when the call fails or answers otherwise, 2 when the gateway's
 * domain.txt is missing. When the gateway is enabled, the host from domain.txt is tried first and
 * localhost is the fallback. Each check method sets the shared static messages before calling
 * getResponseCode, which sets statusCode on failure, and main reads all three after the checks
 * return.
 */
package com.rennero.raymedi.webreporter.util.postReqCheck;

import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiServiceCheck {

    private static final Logger logger = Logger.getLogger("ApiServiceCheck.class");

    /**
     * Set by whichever check ran last; main throws it as the failure message when the final
     * response code is not 200.
     */
    private static String errorMessage =  "";

    private static String successMessage = "";

    private static String productVersionPath = "/WebReporter/webreporter/ProductVersionList";

    /**
     * Becomes the exit code; getResponseCode sets it to 1 on any connection failure, and main
     * resets it to 0 at start and after a failed gateway attempt.
     */
    public static int statusCode =0;

    public static int getResponseCode(String url) throws Exception{
        logger.info("URl Is:::::"+url);
        URL Url = null;
        try {
            Url = new URL(url);
            HttpURLConnection huc = (HttpURLConnection)  Url.openConnection ();
            // Both timeouts are 30 000 ms, so an unreachable host fails after about 30 seconds per
            // check instead of blocking.
            huc.setConnectTimeout(30 * 1000);
            huc.setReadTimeout(30 * 1000);
            logger.info("Response Code::::::"+huc.getResponseCode());
            return huc.getResponseCode();
        } catch (Exception e) {
            // Marks the failure before rethrowing so that, if the exception reaches main's catch,
            // the process exits with 1.
            statusCode = 1;
            logger.log(Level.SEVERE,"Exception:::",e);

            throw new Exception("Error on fetching response code");
        }
    }

    public static int gatewayCheck(Properties qa) throws Exception{
        String url =  qa.getProperty("domain_url");

        String api_call = "http://" + url + productVersionPath;

        errorMessage = "Api service is not success in TrueOrder link";
        successMessage = "Webreporter Works in Trueorder Link!!!!!";

        return getResponseCode(api_call);
    }

    public static int localHostCheck(boolean isGateWayEnabled) throws Exception{

        String portvalue = GatewayEnableCheck.getPortValue();

        String link = "http://localhost:"+portvalue + productVersionPath;

        if(isGateWayEnabled) {
            successMessage = "Failed via True order link.Webreporter Works in Local only.!!!!!";
        } else {
            successMessage = "Webreporter Works in Local!!!!!";
        }

        errorMessage = "Api service is not success in local itself";

        return getResponseCode(link);
    }

    public static void main(String[] args) {

        try {
            statusCode = 0;
            errorMessage = "";
            successMessage = "";
            SetupConfig.connection_standalone = true;

            int responseCode = 0;

            Properties qaProperties = new Properties();
            boolean isGatewayEnabled = GatewayEnableCheck.checkisGatewayEnabled();
            logger.info("ISGateway Enabled::::::::" + isGatewayEnabled);
            if(isGatewayEnabled) {
                String currentPath = new File("../../../gft_gateway/").getAbsolutePath();
                logger.info("Check File:::" + (new File (currentPath + File.separator + "domain.txt").exists()));
                // A missing domain.txt sets exit code 2, which main's catch passes to System.exit.
                if(!(new File (currentPath + File.separator + "domain.txt").exists())) {
                    statusCode = 2;
                    throw new Exception("Cannot find DomainURLNAME file");
                } else {
                    qaProperties.load(new FileInputStream(currentPath+"/domain.txt"));
                    try {
                        responseCode = gatewayCheck(qaProperties);
                    } catch (Exception e) { // the True order link is not reached: the local service is tried
                        logger.log(Level.INFO, "True order link not reached", e);
                        // Undoes the 1 that getResponseCode set, so a later local success still
                        // exits with 0.
                        statusCode = 0;
                    }
                    // Covers both a failed call, where responseCode is still 0, and a non-200
                    // answer from the gateway link.
                    if (responseCode != 200) {
                        responseCode = localHostCheck(true);
                    }
                }
            } else {
                    responseCode = localHostCheck(false);
            }
            // An exception from localHostCheck skips this test and exits with 1 through the catch
            // below.
            if(responseCode != 200) {
                statusCode=1;
                throw new Exception(errorMessage);
            } else {
                logger.log(Level.INFO,successMessage);
            }

        }catch(Exception exception) {
            logger.log(Level.INFO,    "Exception while processing my ", exception );
            System.exit(statusCode);

        }
        System.exit(statusCode);
    }

}
