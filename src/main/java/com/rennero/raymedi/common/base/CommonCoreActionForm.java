package com.rennero.raymedi.common.base;

import org.apache.struts.action.ActionForm;

/**
 * Base of the Struts form beans of the applications.
 */
public abstract class CommonCoreActionForm extends ActionForm {

    private static final long serialVersionUID = 1L;
}
