/* STAND-IN: for the vendor Smart API framework's DefaultAPISave: the base of a save handler
 * (PostUser, SalesOrder). The host hands it the resource and the connection, then calls
 * processRequest: init reads and checks the JSON body, each record is created through
 * ResourceDataAccessor in one transaction, and the new ids are answered with 201. */
package com.rennero.smart.api.handler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIRequestData;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIErrorCodes.Errors;

public abstract class DefaultAPISave {

    private static final Logger logger = Logger.getLogger("DefaultAPISave.class");

    private Resource resource;
    private Connection connection;
    private APIRequestData requestData;

    /** called by the host before processRequest */
    public void setContext(Resource resource, Connection connection) {
        this.resource = resource;
        this.connection = connection;
    }

    public void processRequest(APIRequest request, APIResponse response) {
        try {
            if (!init(request, response)) {
                return;
            }
            getConnection().setAutoCommit(false);
            List<String> ids = new ArrayList<String>(requestData.size());
            ResourceDataAccessor dataAccessor = new ResourceDataAccessor(getFilteredResource(), getConnection());
            try {
                if (request.isBulkOperation()) {
                    beforeBulkCreate(requestData);
                }
                for (Iterator<RequestData> it = requestData.iterator(); it.hasNext();) {
                    RequestData data = it.next();
                    beforeCreate(data);
                    ids.add(create(dataAccessor, data));
                }
            } finally {
                dataAccessor.close();
            }
            getConnection().commit();
            audit(request);
            response.setStatus(201);
            if (request.isBulkOperation()) {
                response.sendSuccessResponse(ids.toArray(new String[ids.size()]));
            } else {
                response.sendSuccessResponse(ids.get(0));
            }
        } catch (DataAccessException e) {
            DBUtils.rollback(getConnection());
            logger.log(Level.SEVERE, "DataAccessException occurred while processing request : ", e);
            if (e.getError() == Errors.GENERIC_DATABASE_ERROR) {
                response.sendErrorResponse(500, Errors.INTERNAL_PROCESSING_ERROR);
            } else {
                response.sendErrorResponse(400, e.getError());
            }
        } catch (InvalidRequestDataException e) {
            DBUtils.rollback(getConnection());
            logger.log(Level.SEVERE, "InvalidRequestDataException occurred while processing request ", e);
            response.sendErrorResponse(400, e.toJSONString());
        } catch (SQLException e) {
            DBUtils.rollback(getConnection());
            logger.log(Level.SEVERE, "SQLException occurred while processing request : ", e);
            response.sendErrorResponse(500, Errors.INTERNAL_PROCESSING_ERROR);
        }
    }

    /**
     * Reads the JSON body (an object, or an array of objects for a bulk operation), runs
     * beforeValidate and checks the required attributes and segments. Answers 400 and returns false
     * when the body is no such JSON.
     */
    @SuppressWarnings("unchecked")
    protected boolean init(APIRequest request, APIResponse response) throws InvalidRequestDataException {
        List<RequestData> records = new ArrayList<RequestData>();
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode body = request.getRequestBody() == null ? null : mapper.readTree(request.getRequestBody());
            if (body != null && body.isObject()) {
                records.add(new RequestData(mapper.convertValue(body, Map.class)));
            } else if (body != null && body.isArray() && body.size() > 0) {
                for (JsonNode record : body) {
                    if (!record.isObject()) {
                        records.clear();
                        break;
                    }
                    records.add(new RequestData(mapper.convertValue(record, Map.class)));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Request body is not JSON", e);
            records.clear();
        }
        if (records.isEmpty()) {
            response.sendErrorResponse(400, Errors.INVALID_REQUEST_DATA);
            return false;
        }
        requestData = new APIRequestData(records);
        beforeValidate();
        for (RequestData data : records) {
            validate(getFilteredResource().getRootSegment(), data.getData());
        }
        return true;
    }

    private static void validate(Segment segment, Map<String, Object> record) throws InvalidRequestDataException {
        for (Attribute attribute : segment.getAttributes()) {
            if (attribute.isRequired() && record.get(attribute.getName()) == null) {
                throw new InvalidRequestDataException(Errors.INVALID_REQUEST_DATA, attribute.getName(),
                        attribute.getName() + " is required");
            }
        }
        for (Segment child : segment.getSegments()) {
            Object childData = record.get(child.getName());
            if (child.isRequired() && (childData == null || (childData instanceof List && ((List<?>) childData).isEmpty()))) {
                throw new InvalidRequestDataException(Errors.INVALID_REQUEST_DATA, child.getName(),
                        child.getName() + " is required");
            }
            if (childData != null && !(child.isMultiple() ? childData instanceof List : childData instanceof Map)) {
                throw new InvalidRequestDataException(Errors.INVALID_REQUEST_DATA, child.getName(),
                        child.getName() + (child.isMultiple() ? " must be a list" : " must be an object"));
            }
        }
    }

    /** hook: checks of the handler before the request data is validated */
    protected void beforeValidate() throws InvalidRequestDataException {
    }

    /** hook: called once with all records of a bulk operation */
    protected void beforeBulkCreate(APIRequestData requestData) throws DataAccessException, InvalidRequestDataException {
    }

    /** hook: called before each record is created */
    protected void beforeCreate(RequestData data) throws DataAccessException, InvalidRequestDataException {
    }

    /** inserts the record into the resource's tables; returns its id */
    protected String create(ResourceDataAccessor dao, RequestData data) throws DataAccessException, InvalidRequestDataException {
        return dao.insert(data);
    }

    /** updates the record with the id it holds in the resource's tables; returns its id */
    protected String update(ResourceDataAccessor dao, RequestData data) throws DataAccessException, InvalidRequestDataException {
        return dao.update(data);
    }

    protected void audit(APIRequest request) {
        logger.log(Level.INFO, "Saved " + requestData.size() + " record(s) by " + request.getMethod() + " " + request.getPathInfo());
    }

    /** the save queries of the resource for this installation's base product (db_config.ini BaseProduct) */
    protected Map<String, String> getSaveQueries() throws DataAccessException {
        String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
        Map<String, String> saveQueries = resource.getSaveQueries(baseProduct);
        if (saveQueries == null) {
            throw new DataAccessException("No save queries for resource " + resource.getId() + " and base product " + baseProduct);
        }
        return saveQueries;
    }

    protected APIRequestData getRequestData() {
        return requestData;
    }

    protected Resource getFilteredResource() {
        return resource;
    }

    protected Connection getConnection() {
        return connection;
    }
}
