/* STAND-IN: for the vendor Smart API framework's APIDefaults (Smart API 2). initAPI loads the
 * resource definitions from the one plain file smartapi-resources.json on the classpath (the
 * product's own definitions, in src/main/resources); the host servlet finds its resources here. */
package com.rennero.smart.api.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.db.KeyGenerator;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.AutoKeyGenerator;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Segment;

public class APIDefaults {

    private static final Logger logger = Logger.getLogger("APIDefaults.class");

    private static final String RESOURCE_FILE = "/smartapi-resources.json";
    public static final int DEFAULT_PAGE = 1;
    public static final int DEFAULT_LIMIT = 50;

    private static volatile Map<String, Resource> resources;

    private APIDefaults() {
    }

    public static synchronized void initAPI() throws ModelDefinitionException {
        InputStream in = APIDefaults.class.getResourceAsStream(RESOURCE_FILE);
        if (in == null) {
            throw new ModelDefinitionException("Resource definition file not found: " + RESOURCE_FILE);
        }
        Map<String, Resource> loaded = new HashMap<String, Resource>();
        try {
            JsonNode root = new ObjectMapper().readTree(in);
            for (Iterator<Map.Entry<String, JsonNode>> it = root.path("resources").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> entry = it.next();
                loaded.put(entry.getKey(), readResource(entry.getKey(), entry.getValue()));
            }
        } catch (ModelDefinitionException e) {
            throw e;
        } catch (Exception e) {
            throw new ModelDefinitionException("Unable to read " + RESOURCE_FILE, e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                logger.log(Level.FINE, "Exception while closing " + RESOURCE_FILE, e);
            }
        }
        resources = loaded;
        logger.log(Level.INFO, "Smart API resources loaded: " + loaded.keySet());
    }

    /** the resource for a path name such as "customers", or null */
    public static Resource getResource(String id) {
        return resources.get(id);
    }

    /** the time zone of the tenant: this server's */
    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    private static Resource readResource(String id, JsonNode node) throws ModelDefinitionException {
        String handler = node.path("handler").asText(null);
        if (handler == null) {
            throw new ModelDefinitionException("Resource " + id + " has no handler");
        }
        List<String> methods = new ArrayList<String>();
        for (JsonNode method : node.path("methods")) {
            methods.add(method.asText().toUpperCase());
        }
        Segment rootSegment = node.has("segment") ? readSegment(node.get("segment")) : null;
        Map<String, Map<String, String>> saveQueries = new HashMap<String, Map<String, String>>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("saveQueries").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> product = it.next();
            Map<String, String> queries = new HashMap<String, String>();
            for (Iterator<Map.Entry<String, JsonNode>> q = product.getValue().fields(); q.hasNext();) {
                Map.Entry<String, JsonNode> query = q.next();
                queries.put(query.getKey(), query.getValue().asText());
            }
            saveQueries.put(product.getKey().toUpperCase(), Collections.unmodifiableMap(queries));
        }
        return new Resource(id, handler, methods, rootSegment, saveQueries);
    }

    private static Segment readSegment(JsonNode node) throws ModelDefinitionException {
        String name = node.path("name").asText();
        Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
        for (JsonNode a : node.path("attributes")) {
            String attributeName = a.path("name").asText();
            Object defaultValue = a.has("default") ? a.get("default").asText() : null;
            attributes.put(attributeName, new Attribute(attributeName, a.path("column").asText(attributeName),
                    a.path("required").asBoolean(false), defaultValue, readKeyGenerator(a.get("keyGenerator"))));
        }
        String idAttributeName = node.path("id").asText(null);
        if (idAttributeName != null && !attributes.containsKey(idAttributeName)) {
            throw new ModelDefinitionException("Segment " + name + " has no attribute " + idAttributeName);
        }
        List<Segment> segments = new ArrayList<Segment>();
        for (JsonNode child : node.path("segments")) {
            segments.add(readSegment(child));
        }
        return new Segment(name, node.path("table").asText(null), idAttributeName, attributes, segments,
                node.path("multiple").asBoolean(false), node.path("required").asBoolean(false),
                node.path("parentKey").asText(null));
    }

    private static AutoKeyGenerator readKeyGenerator(JsonNode node) throws ModelDefinitionException {
        if (node == null) {
            return null;
        }
        String className = node.path("class").asText();
        KeyGenerator keyGenerator;
        try {
            keyGenerator = (KeyGenerator) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new ModelDefinitionException("Unable to load key generator " + className, e);
        }
        Map<String, Object> conditions = new LinkedHashMap<String, Object>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("conditions").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> condition = it.next();
            JsonNode value = condition.getValue();
            conditions.put(condition.getKey(), value.isNumber() ? (Object) value.numberValue() : value.asText());
        }
        return new AutoKeyGenerator(keyGenerator, node.path("table").asText(), node.path("keyField").asText(), conditions);
    }
}
