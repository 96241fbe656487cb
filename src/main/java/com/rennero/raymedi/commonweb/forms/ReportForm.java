package com.rennero.raymedi.commonweb.forms;

import com.rennero.raymedi.common.base.CommonCoreActionForm;

/**
 * Form of the report settings page: the button the user pressed.
 */
public class ReportForm extends CommonCoreActionForm {

    private static final long serialVersionUID = 1L;

    private String submitButton;

    public String getSubmitButton() {
        return submitButton;
    }

    public void setSubmitButton(String submitButton) {
        this.submitButton = submitButton;
    }
}
