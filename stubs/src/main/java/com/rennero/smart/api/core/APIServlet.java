/* STAND-IN: for the host part of the vendor Smart API framework: the servlet that routes a request
 * on a resource path (/customers, /users, /salesorders, /schedulemail, with an optional /{id}) to
 * the handler class the resource definition (smartapi-resources.json, see APIDefaults) names. It
 * builds the APIRequest, gives the handler a connection and the resource, and writes the
 * APIResponse. Handlers are a DefaultAPIRead, a DefaultAPISave or a SaveTx (whose "savedata" is
 * the JSON body, saved in one transaction). Mapped on each resource path (/customers/*, ...): the
 * servlet path names the resource. */
package com.rennero.smart.api.core;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.raymedi.common.gwt.server.SaveTx;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIErrorCodes.Errors;

public class APIServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger("APIServlet.class");

    @Override
    public void init() throws ServletException {
        try {
            APIDefaults.initAPI();
        } catch (ModelDefinitionException e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        APIResponse apiResponse = new APIResponse();
        try {
            String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
            String[] parts = path.replaceAll("^/+|/+$", "").split("/+");
            Resource resource = APIDefaults.getResource(parts[0]);
            if (resource == null || parts.length > 2) {
                apiResponse.sendErrorResponse(404, Errors.RESOURCE_NOT_FOUND);
            } else if (!resource.isMethodAllowed(request.getMethod())) {
                apiResponse.sendErrorResponse(405, Errors.METHOD_NOT_ALLOWED);
            } else {
                APIRequest apiRequest = buildRequest(request, resource, path, parts.length > 1 ? parts[1] : null);
                handle(resource, apiRequest, apiResponse);
            }
        } catch (InvalidRequestDataException e) {
            apiResponse.sendErrorResponse(400, e.toJSONString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while serving " + request.getRequestURI(), e);
            apiResponse.sendErrorResponse(500, Errors.INTERNAL_PROCESSING_ERROR);
        }
        apiResponse.writeTo(response);
    }

    private static APIRequest buildRequest(HttpServletRequest request, Resource resource, String path, String id)
            throws IOException, InvalidRequestDataException {
        APIRequest apiRequest = new APIRequest();
        apiRequest.method = request.getMethod().toUpperCase();
        // the body is read before any parameter, so that a form body is not taken as parameters
        if ("POST".equals(apiRequest.method) || "PUT".equals(apiRequest.method)) {
            if (request.getCharacterEncoding() == null) {
                request.setCharacterEncoding("UTF-8");
            }
            apiRequest.requestBody = IOUtils.toString(request.getReader());
            apiRequest.bulkOperation = apiRequest.requestBody.trim().startsWith("[");
        }
        apiRequest.pathInfo = path;
        apiRequest.id = id;
        apiRequest.parameters = request.getParameterMap();
        apiRequest.tenantTimeZoneId = APIDefaults.getTimeZoneId();
        apiRequest.page = number(request, "page", APIDefaults.DEFAULT_PAGE);
        apiRequest.limit = number(request, "limit", APIDefaults.DEFAULT_LIMIT);
        String fields = request.getParameter("fields");
        apiRequest.fields = fields == null || fields.trim().isEmpty() ? null : fields.trim().split("\\s*,\\s*");
        apiRequest.searchCriteria = new ArrayList<Map<String, Object>>();
        Segment root = resource.getRootSegment();
        if (root != null) {
            apiRequest.orderBy = orderBy(request.getParameter("orderBy"), root);
            if (id != null) {
                apiRequest.searchCriteria.add(criterion(root.getIdAttributeName(), id));
            }
            for (String name : request.getParameterMap().keySet()) {
                if (root.getAttribute(name) != null && !name.equals(root.getIdAttributeName())) {
                    apiRequest.searchCriteria.add(criterion(name, request.getParameter(name)));
                }
            }
        }
        return apiRequest;
    }

    private static int number(HttpServletRequest request, String name, int defaultValue) throws InvalidRequestDataException {
        String value = request.getParameter(name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            int number = Integer.parseInt(value.trim());
            if (number > 0) {
                return number;
            }
        } catch (NumberFormatException e) {
            logger.log(Level.FINE, "Not a number: " + name + "=" + value);
        }
        throw new InvalidRequestDataException(Errors.INVALID_REQUEST_DATA, name, name + " must be a positive number");
    }

    /** "a, -b" or "a asc, b desc" over the segment's attributes, as "a ASC, b DESC" */
    private static String orderBy(String value, Segment segment) throws InvalidRequestDataException {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        StringBuilder orderBy = new StringBuilder();
        for (String item : value.trim().split("\\s*,\\s*")) {
            String[] words = item.split("\\s+");
            boolean descending = words[0].startsWith("-") || (words.length > 1 && "desc".equalsIgnoreCase(words[1]));
            String name = words[0].replaceFirst("^[-+]", "");
            if (segment.getAttribute(name) == null || words.length > 2
                    || (words.length == 2 && !"asc".equalsIgnoreCase(words[1]) && !"desc".equalsIgnoreCase(words[1]))) {
                throw new InvalidRequestDataException(Errors.INVALID_REQUEST_DATA, "orderBy", "Cannot order by " + item);
            }
            orderBy.append(orderBy.length() == 0 ? "" : ", ").append(name).append(descending ? " DESC" : " ASC");
        }
        return orderBy.toString();
    }

    private static Map<String, Object> criterion(String attribute, Object value) {
        Map<String, Object> criterion = new LinkedHashMap<String, Object>();
        criterion.put("attribute", attribute);
        criterion.put("value", value);
        return criterion;
    }

    private static void handle(Resource resource, APIRequest apiRequest, APIResponse apiResponse) throws Exception {
        Object handler = Class.forName(resource.getHandlerClass()).newInstance();
        Connection connection = ConnectionUtil.getConnection();
        try {
            if (handler instanceof DefaultAPIRead) {
                ((DefaultAPIRead) handler).setContext(resource, connection);
                ((DefaultAPIRead) handler).processRequest(apiRequest, apiResponse);
            } else if (handler instanceof DefaultAPISave) {
                ((DefaultAPISave) handler).setContext(resource, connection);
                ((DefaultAPISave) handler).processRequest(apiRequest, apiResponse);
            } else if (handler instanceof SaveTx) {
                saveTx((SaveTx) handler, apiRequest, apiResponse, connection);
            } else {
                throw new ModelDefinitionException(resource.getHandlerClass() + " is no Smart API handler");
            }
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Exception while closing connection", e);
            }
        }
    }

    /** The JSON body object is the "savedata" of the transaction; the answer is the map process returns. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void saveTx(SaveTx handler, APIRequest apiRequest, APIResponse apiResponse, Connection connection)
            throws IOException, SQLException {
        ObjectMapper mapper = new ObjectMapper();
        HashMap saveData;
        try {
            saveData = mapper.readValue(apiRequest.getRequestBody(), HashMap.class);
        } catch (Exception e) {
            apiResponse.sendErrorResponse(400, Errors.INVALID_REQUEST_DATA);
            return;
        }
        Map data = new HashMap();
        data.put("savedata", saveData);
        Map main = new HashMap();
        connection.setAutoCommit(false);
        try {
            Map result = handler.process(connection, data, main);
            connection.commit();
            apiResponse.setStatus(200);
            apiResponse.getSerializer().writeRaw(mapper.writeValueAsString(result));
        } catch (Exception e) {
            DBUtils.rollback(connection);
            logger.log(Level.SEVERE, "Exception while saving " + apiRequest.getPathInfo(), e);
            Object message = main.get("errormsg-class");
            apiResponse.sendErrorResponse(500, new InvalidRequestDataException(Errors.UNABLE_TO_PROCESS_REQUEST,
                    apiRequest.getPathInfo(), message == null ? String.valueOf(e.getMessage()) : message.toString()).toJSONString());
        }
    }
}
