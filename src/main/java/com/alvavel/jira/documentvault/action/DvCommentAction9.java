package com.alvavel.jira.documentvault.action;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.alvavel.jira.documentvault.ao.AoService;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class DvCommentAction9 extends DvCommentAction8 {
	
	public DvCommentAction9(AoService ao, JiraAuthenticationContext jac, IssueManager im) {
		super(ao, jac, im);
	}

}
