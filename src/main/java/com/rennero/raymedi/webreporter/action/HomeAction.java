/*
 * Struts action that does no work of its own and always forwards to the mapping's "default" view,
 * whatever the form or request holds.
 */
package com.rennero.raymedi.webreporter.action;

import com.rennero.raymedi.webreporter.base.CoreAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HomeAction extends CoreAction {

	public HomeAction() {
		super();
	}

	@Override
	public ActionForward executeAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		return mapping.findForward("default");
	}

}
