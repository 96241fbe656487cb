/* STAND-IN: for the vendor Smart API framework's Attribute (one field of a resource segment: its
 * API name, its table column, and the generator of its key). Read from smartapi-resources.json. */
package com.rennero.smart.api.metamodel;

public class Attribute {

    private final String name;
    private final String column;
    private final boolean required;
    private final Object defaultValue;
    private final AutoKeyGenerator autoKeyGenerator;

    public Attribute(String name, String column, boolean required, Object defaultValue, AutoKeyGenerator autoKeyGenerator) {
        this.name = name;
        this.column = column;
        this.required = required;
        this.defaultValue = defaultValue;
        this.autoKeyGenerator = autoKeyGenerator;
    }

    public String getName() {
        return name;
    }

    public String getColumn() {
        return column;
    }

    public boolean isRequired() {
        return required;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public AutoKeyGenerator getAutoKeyGenerator() {
        return autoKeyGenerator;
    }
}
