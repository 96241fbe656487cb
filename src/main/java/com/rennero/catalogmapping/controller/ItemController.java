/*
 * Exposes a JAX-RS resource at /item with two operations: a GET that returns a fixed text as a
 * liveness check, and a POST that applies catalog mapping updates. The POST reads a data source
 * name from the HTTP session, opens a connection to it, and passes that connection and the JSON
 * body to ItemService.INSTANCE.updateItems.
 */
package com.rennero.catalogmapping.controller;

import com.rennero.catalogmapping.dto.PostReq;
import com.rennero.catalogmapping.service.ItemService;
import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/*
 * Description: REST end point to map local items to the imported catalog items based on providing criteria (GST & HSN)
 */

@Path("/item")
public class ItemController {

    private static Logger logger = Logger.getLogger(ItemController.class.getName());

    @GET
    public String get(@Context HttpServletRequest httpReq) {
        return "Get API working successfully....!";
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public WebServiceStatus updateItems(PostReq postReq, @Context HttpServletRequest httpReq) throws Exception {
        Connection connection = null;
        try {
            // getSession() with no argument creates a session if none exists, so a request without
            // a prior session still gets here with a null dsName.
            String dsName = (String) httpReq.getSession().getAttribute("dsname");

            logger.log(Level.INFO, "Connecting to DB : " + dsName);
            connection = ConnectionUtil.getConnection(dsName);

            // String.valueOf turns whatever updateItems returns into the text of the success
            // status.
            return WebServiceStatus.success(String.valueOf(ItemService.INSTANCE.updateItems(connection,postReq)));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Catalog Controller Failed : " + e);
            // The connection is closed here only when an exception reaches this catch; the
            // exception is logged and replaced by a generic error status, so callers never see it
            // thrown despite the throws clause.
            DatabaseUtil.closeConnection(connection);
            return WebServiceStatus.error("Internal Server Error while updating Master, Please try again.");
        }
    }
}
