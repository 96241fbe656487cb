/* STAND-IN: WebMacro's org.webmacro.WebMacro (the template engine's entry interface, not on
 * Maven Central). Only what BackUpGenerator calls: a new context and the broker a template
 * is made with. */
package org.webmacro;

public interface WebMacro {

    Context getContext();

    Object getBroker();
}
