/*
 * Runs a catalog master import and reports its outcome to a remote SAM service.
 * callImportApiService downloads through CatalogApiUtil.DownloadService and classifies the
 * response text; when it looks successful and no import is already under way, it runs
 * SB_CATALOG_PRODUCT with the newest catalog version. It then posts a JSON patchUpdate carrying
 * the status and a remark to SAM through callSamToUpdateStatus. The constructor is private, so
 * INSTANCE is the only object and the synchronized import method lets only one import run at a
 * time in this JVM. A failure is also reported to SAM as "F" and then rethrown.
 */
package com.rennero.catalogmapping.service;

import com.rennero.common.itemnorm.mig.util.CatalogApiUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.PostToSam;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.logging.Logger;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class MasterImportService {

    private static Logger logger = Logger.getLogger(MasterImportService.class.getName());

    public static MasterImportService INSTANCE = new MasterImportService();

    private MasterImportService() {

    }

    public synchronized String callImportApiService() throws Exception {
        logger.info("CATDW: Started :::: ");
        Connection connection = null;
        String masterApiResponse ="";
        String updateStatus = "";
        try {
            connection = ConnectionUtil.getConnection();
            // Stays false when the download returns null, so a null response still leads to an "F"
            // report to SAM.
            Boolean isImportBegin = false;
            masterApiResponse = CatalogApiUtil.DownloadService(connection);
            if(masterApiResponse != null) {
                // Case-insensitive substring test: a response such as "Download Exception:
                // timeout" gives "F", while one with neither word gives "S".
                updateStatus = masterApiResponse.toLowerCase().contains("error") || masterApiResponse.toLowerCase().contains(
                        "exception") ? "F" : "S";
                // A response containing "already" marks an import in progress; then both the
                // procedure and the SAM report are skipped and the raw response is returned.
                isImportBegin = masterApiResponse.toLowerCase().contains("already") ? true : false;
            } else {
                updateStatus = "F";
            }
            if("S".equalsIgnoreCase(updateStatus) && !isImportBegin) {
                // Version for procedure param
                String versionNo = DatabaseUtil.getString(connection, "SELECT MAX(CVM_VERSION_NO) FROM CATALOG_VERSION_MAST");
                logger.info("Version for procedure param :: " + versionNo);

                logger.info("Procedure call begins :::: ");
                String resultMsg;
                try (CallableStatement callableStatement = connection.prepareCall("call SB_CATALOG_PRODUCT(?,?)")) {
                    callableStatement.setString(1, versionNo);
                    // The second parameter is an OUT VARCHAR that carries the procedure's result
                    // code.
                    callableStatement.registerOutParameter(2, Types.VARCHAR);
                    callableStatement.execute();

                    resultMsg = callableStatement.getString(2);
                }
                logger.info("Procedure response OUT:::: " + resultMsg);

                // Only a result of "0" counts as success; any other value, including null, sets
                // "F" and replaces the download text with the error remark.
                updateStatus = "0".equalsIgnoreCase(resultMsg) ? "S" : "F";
                masterApiResponse = "0".equalsIgnoreCase(resultMsg) ? "CATDW: Catalog master imported successfully" : "CATDW: Error in procedure execution";
            }

            // SAM is told the outcome for both success and failure, unless another import was
            // already running.
            if(!isImportBegin) {
                logger.info("CATDW: Sam import status update is initiated.");
                callSamToUpdateStatus(updateStatus, masterApiResponse, connection);
                logger.info("CATDW: Sam import status update is completed.");
            }

            logger.info("CATDW: ENDED ::::");
        } catch (Exception e) {
            logger.info("CATDW: Catalog exception post to sam ::" + e.getMessage());
            logger.info("CATDW: Sam import status update is initiated.");
            // Failures send a fixed remark rather than the exception text; if this reporting call
            // throws, its exception replaces the original one being rethrown.
            callSamToUpdateStatus("F", "Internal Server Error while updating Master", connection);
            logger.info("CATDW: Sam import status update is completed.");
            throw e;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        // Returns either the raw download response or, when the procedure ran, the remark chosen
        // from its result.
        return masterApiResponse;
    }

    public void callSamToUpdateStatus(String updateStatus, String masterApiResponse, Connection conn) throws Exception {
        // CONVERT to int makes MAX compare numerically, so versions "9" and "10" yield 10 rather
        // than the text maximum "9".
        String toVersion = DatabaseUtil.getString(conn, "SELECT MAX(CONVERT(int, CVH_TO_VER)) FROM CATALOG_VER_HISTORY");

        String samUrl = DatabaseUtil.getProjectProperty("SAM_URL");
        // The base URL comes from the SAM_URL project property, and the handler path is appended
        // to it.
        samUrl +="/service/handle_json_request.php";

        PostToSam postToSam = new PostToSam();
        postToSam.shopMastDtl();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("purpose", "patchUpdate");
        jsonObject.put("identity", postToSam.getIdentity());
        jsonObject.put("eIdentity",postToSam.geteIdentity());
        jsonObject.put("addOnProductCode", "553");
        jsonObject.put("toVersion", toVersion);
        jsonObject.put("updateStatus", updateStatus);
        jsonObject.put("remarks", masterApiResponse);

        logger.info("SAM URL :::: " + samUrl);
        Invocation.Builder invocationBuilder = ClientBuilder.newClient().target(samUrl).request();
        // With this JAX-RS call a non-2xx reply does not raise an exception here; its status and
        // body are only logged.
        Response response = invocationBuilder.post(Entity.entity(jsonObject.toString(), MediaType.APPLICATION_JSON_TYPE));

        String respBody = response.readEntity(String.class);
        logger.info("SAM Response :: " + response.getStatus() + " Message ::: " + respBody);
    }
}
