/* STAND-IN: WebMacro's org.webmacro.WM (the default WebMacro implementation, not on Maven
 * Central). It has no configuration: the broker is the WM itself. */
package org.webmacro;

public class WM implements WebMacro {

    @Override
    public Context getContext() {
        return new Context();
    }

    @Override
    public Object getBroker() {
        return this;
    }
}
