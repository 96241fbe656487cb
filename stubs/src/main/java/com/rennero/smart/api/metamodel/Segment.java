/* STAND-IN: for the vendor Smart API framework's Segment (a part of a resource kept in one table:
 * its attributes, its key attribute, and the child segments saved with it). Read from
 * smartapi-resources.json. Written from its callers: Customer, ResourceDataAccessor, the host. */
package com.rennero.smart.api.metamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Segment {

    private final String name;
    private final String table;
    private final String idAttributeName;
    private final Map<String, Attribute> attributes;
    private final List<Segment> segments;
    private final boolean multiple;
    private final boolean required;
    private final String parentKeyAttributeName;

    public Segment(String name, String table, String idAttributeName, Map<String, Attribute> attributes,
            List<Segment> segments, boolean multiple, boolean required, String parentKeyAttributeName) {
        this.name = name;
        this.table = table;
        this.idAttributeName = idAttributeName;
        this.attributes = attributes;
        this.segments = segments;
        this.multiple = multiple;
        this.required = required;
        this.parentKeyAttributeName = parentKeyAttributeName;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getIdAttributeName() {
        return idAttributeName;
    }

    public Attribute getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public Iterable<Attribute> getAttributes() {
        return attributes.values();
    }

    public List<Segment> getSegments() {
        return segments;
    }

    /** true when the segment holds a list of records in the request data, false for one record */
    public boolean isMultiple() {
        return multiple;
    }

    public boolean isRequired() {
        return required;
    }

    /** the attribute of this segment that takes the parent record's key, or null */
    public String getParentKeyAttributeName() {
        return parentKeyAttributeName;
    }

    /** The attribute names to write: all of them for no selection, else the selected ones this segment has. */
    public String[] getAttributeNamesToShow(String[] selectedFields) {
        if (selectedFields == null) {
            return attributes.keySet().toArray(new String[attributes.size()]);
        }
        List<String> names = new ArrayList<String>(selectedFields.length);
        for (String field : selectedFields) {
            if (attributes.containsKey(field) && !names.contains(field)) {
                names.add(field);
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
