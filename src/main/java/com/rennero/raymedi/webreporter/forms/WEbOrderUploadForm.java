/*
 * Struts form bean for a web order file upload. It holds the uploaded file, the pressed submit
 * button, the chosen file type and the list of file types to offer. Struts calls reset before it
 * fills the form from the request and calls validate afterwards, so a submission that does not
 * carry a file type ends with fType empty and is rejected.
 */
package com.rennero.raymedi.webreporter.forms;

import com.rennero.raymedi.common.base.CommonCoreActionForm;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

public class WEbOrderUploadForm extends CommonCoreActionForm {
	
    // the uploaded file        
    private FormFile theFile;
    private String submitButton;
    private String fType=null;
    /**
     * Null until an action sets it, unlike the empty lists used in other forms.
     */
    private ArrayList fileTypes=null;
    

    public FormFile getTheFile() {
            return theFile;
    }

    public void setTheFile(FormFile theFile) {
            this.theFile = theFile;
    }

    public String getSubmitButton() {
            return submitButton;
    }

    public void setSubmitButton(String submitButton) {
            this.submitButton = submitButton;
	}

    public ArrayList getFileTypes() {
		return fileTypes;
	}

    public void setFileTypes(ArrayList fileTypes) {
		this.fileTypes = fileTypes;
	}

    public String getfType() {
		return fType;
	}

    public void setfType(String fType) {
		this.fType = fType;
	}
    
    /**
     * Only the file type is checked. A missing file or button value passes validation.
     */
    public ActionErrors validate(ActionMapping mapping,HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		if (getfType() == null || "".equals(getfType())) {
			// Both null and the empty string set by reset count as not selected.
			errors.add("webupload.select.err", new ActionMessage("error.webupload.html.select.required"));
		}		
		return errors;
	}
    
    /**
     * Only fType is cleared, so theFile, submitButton and fileTypes keep any earlier values.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
    	fType="";
    }

}
