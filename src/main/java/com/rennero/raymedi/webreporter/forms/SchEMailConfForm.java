/*
 * Form bean carrying a scheduled e-mail's configuration: sender, CC and BCC addresses, subject,
 * and the selected status and key ids, each of which has a matching list of options. All members
 * are plain getters and setters with no validation, so whatever the request or the action puts in
 * is what is read back.
 */
package com.rennero.raymedi.webreporter.forms;

import com.rennero.raymedi.common.base.CommonCoreActionForm;

import java.util.ArrayList;

public class SchEMailConfForm extends CommonCoreActionForm {
	
    /**
     * The string fields stay null until a setter is called, so readers must handle null.
     */
    private String fromEid=null;
    private String ccEid=null;
    private String bccEid=null;    
    private String subject=null;
    private String statusId=null;
    /**
     * Both lists start as empty raw ArrayLists, so their getters return a non-null list until a
     * setter replaces the list. The element type is not fixed by this class.
     */
    private ArrayList statusList= new ArrayList();    
    private String keysId=null;
    /**
     * The getters return the live list rather than a copy, so additions through them change this
     * form's state.
     */
    private ArrayList keysList= new ArrayList();    

	 public String getFromEid() {
         return fromEid;
     }

     public void setFromEid(String fromEid) {
         this.fromEid = fromEid;
     }

     public String getCcEid() {
         return ccEid;
     }

     public void setCcEid(String ccEid) {
         this.ccEid = ccEid;
     }

     public String getBccEid() {
         return bccEid;
     }

     public void setBccEid(String bccEid) {
         this.bccEid = bccEid;
     }

 	 public String getSubject() {
         return subject;
     }

     public void setSubject(String subject) {
         this.subject = subject;
     }

     public String getStatusId() {
         return statusId;
     }

     public void setStatusId(String statusId) {
         this.statusId = statusId;
     }

     public ArrayList getStatusList() {
         return statusList;
     }

     public void setStatusList(ArrayList statusList) {
         this.statusList = statusList;
     }

     public String getKeysId() {
         return keysId;
     }

     public void setKeysId(String keysId) {
         this.keysId = keysId;
     }

     public ArrayList getKeysList() {
         return keysList;
     }

     public void setKeysList(ArrayList keysList) {
         this.keysList = keysList;
     }

}
