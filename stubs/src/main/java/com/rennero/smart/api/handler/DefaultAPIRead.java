/* STAND-IN: for the vendor Smart API framework's DefaultAPIRead: the base of a read handler
 * (Customer). The host hands it the resource and the connection, then calls processRequest, which
 * runs processRead and turns its failures into error answers. */
package com.rennero.smart.api.handler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.util.APIErrorCodes.Errors;

public abstract class DefaultAPIRead {

    private static final Logger logger = Logger.getLogger("DefaultAPIRead.class");

    private Resource resource;
    private Connection connection;
    private APIRequest apiRequest;

    /** called by the host before processRequest */
    public void setContext(Resource resource, Connection connection) {
        this.resource = resource;
        this.connection = connection;
    }

    public void processRequest(APIRequest apiRequest, APIResponse apiResponse) {
        this.apiRequest = apiRequest;
        try {
            processRead(apiRequest, apiResponse);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException occurred while reading " + apiRequest.getPathInfo(), e);
            apiResponse.sendErrorResponse(500, Errors.GENERIC_DATABASE_ERROR);
        } catch (DataAccessException | ModelDefinitionException | IOException e) {
            logger.log(Level.SEVERE, "Exception occurred while reading " + apiRequest.getPathInfo(), e);
            apiResponse.sendErrorResponse(500, Errors.INTERNAL_PROCESSING_ERROR);
        }
    }

    protected abstract void processRead(APIRequest apiRequest, APIResponse apiResponse) throws IOException,
            SQLException, DataAccessException, ModelDefinitionException;

    /** the search criteria of the request: maps {"attribute": name, "value": value} */
    protected List getSearchCriteriaList() {
        return apiRequest.getSearchCriteria();
    }

    protected Resource getFilteredResource() {
        return resource;
    }

    protected Connection getConnection() {
        return connection;
    }
}
