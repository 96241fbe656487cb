/* STAND-IN: WebMacro's org.webmacro.Context (the variables a template is evaluated
 * against, not on Maven Central): names to values. */
package org.webmacro;

import java.util.HashMap;
import java.util.Map;

public class Context {

    private final Map<Object, Object> values = new HashMap<Object, Object>();

    public Object put(Object name, Object value) {
        return values.put(name, value);
    }

    public Object get(Object name) {
        return values.get(name);
    }

    public boolean containsKey(Object name) {
        return values.containsKey(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
