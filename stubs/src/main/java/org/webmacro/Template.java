/* STAND-IN: WebMacro's org.webmacro.Template (not on Maven Central): parse the template
 * text, then evaluate it against a context. */
package org.webmacro;

public interface Template {

    void parse() throws Exception;

    String evaluateAsString(Context context) throws Exception;
}
