/* STAND-IN: WebMacro's org.webmacro.engine.StringTemplate (a template held in a string,
 * not on Maven Central). Only variable substitution, the part BackUpGenerator uses:
 * $(name) and $name are replaced by the context's value of name (an empty text for a null
 * value); a name the context does not hold is left as written. */
package org.webmacro.engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webmacro.Context;
import org.webmacro.Template;

public class StringTemplate implements Template {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\(([A-Za-z_][A-Za-z0-9_]*)\\)|\\$([A-Za-z_][A-Za-z0-9_]*)");

    private final String text;
    private boolean parsed = false;

    public StringTemplate(Object broker, String text) {
        this.text = text;
    }

    @Override
    public void parse() throws Exception {
        if (text == null) {
            throw new Exception("StringTemplate: no template text");
        }
        parsed = true;
    }

    @Override
    public String evaluateAsString(Context context) throws Exception {
        if (!parsed) {
            parse();
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            String replacement = m.group();
            if (context.containsKey(name)) {
                Object value = context.get(name);
                replacement = value == null ? "" : value.toString();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
