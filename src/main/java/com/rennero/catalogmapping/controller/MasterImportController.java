/*
 * Exposes GET /masterImport, which runs the catalog master download and import through
 * MasterImportService and wraps the returned message in a success status. Failures are logged and
 * reported as a generic error status; by then the service has already sent a failure status to SAM
 * before rethrowing.
 */
package com.rennero.catalogmapping.controller;

import com.rennero.catalogmapping.service.MasterImportService;
import com.rennero.common.webservice.model.WebServiceStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/*
 * Description: REST end point to import catalog master data
 */

@Path("/masterImport")
public class MasterImportController {

    private static Logger logger = Logger.getLogger(MasterImportController.class.getName());

    public String get(@Context HttpServletRequest httpReq) {
        return "Get masterImportAPI working successfully....!";
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public WebServiceStatus updateItems(@Context HttpServletRequest httpReq) throws Exception {
        try {
            // The payload is the service's final message, such as its fixed success text after the
            // import procedure returns "0".
            return WebServiceStatus.success(MasterImportService.INSTANCE.callImportApiService());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Master Import Controller Failed : " + e);
            return WebServiceStatus.error("Internal Server Error while updating Master, Please try again.");
        }
    }
}
