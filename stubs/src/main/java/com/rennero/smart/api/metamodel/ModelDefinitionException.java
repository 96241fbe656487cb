/* STAND-IN: for the vendor Smart API framework's ModelDefinitionException (a resource definition
 * that cannot be used). Written from its callers: Customer, APIDefaults. */
package com.rennero.smart.api.metamodel;

public class ModelDefinitionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModelDefinitionException(String message) {
        super(message);
    }

    public ModelDefinitionException(String message, Throwable cause) {
        super(message, cause);
    }
}
