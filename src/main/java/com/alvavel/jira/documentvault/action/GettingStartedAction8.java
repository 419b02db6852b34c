/*
 * Backs a page whose actions do no work: execute, doDefault and doExecute all return "success".
 * The view can call getBaseUrl for the canonical base URL and notNull as a null test on any
 * object.
 */
package com.alvavel.jira.documentvault.action;

import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import javax.servlet.http.HttpServletRequest;

import webwork.action.ServletActionContext;

public class GettingStartedAction8 extends JiraWebActionSupport
{
	private static final long serialVersionUID = 1L;

	private final ApplicationProperties ap;

	public GettingStartedAction8(ApplicationProperties ap)
	{
		this.ap = ap;
	}

	@RequiresXsrfCheck
	public String execute() throws Exception 
	{
		HttpServletRequest req = ServletActionContext.getRequest();
		if (req == null) {
			req = ExecutingHttpRequest.get(); // fall back to the request of the current thread
		}
		if ("GET".equalsIgnoreCase(req.getMethod())) {
		} 
		return "success";
	}

	public boolean notNull(Object obj)
	{
		return null != obj;
	}

	public String getBaseUrl()
	{
		// CANONICAL asks for the configured base URL rather than one built from the incoming
		// request.
		return ap.getBaseUrl(UrlMode.CANONICAL);
	}
	
	public String doDefault()
	{
		return "success";
	}
	
	public String doExecute()
	{
		return "success";
	}
}
