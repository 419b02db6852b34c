/*
 * GET endpoint that feeds an issue type picker for logged-in users. It returns every issue type
 * whose name contains the query (ignoring case) and is not named in any exclude parameter. Each
 * match carries HTML in which the matched parts of the name are bolded, and a header such as "3 of
 * 10" gives the match count against all issue types.
 */
package com.alvavel.jira.documentvault.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.alvavel.jira.documentvault.rest.containers.IssueTypeItem;
import com.alvavel.jira.documentvault.rest.containers.IssueTypeResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("/issueType")
public class IssueTypePickerRestInterface {
	private final static Logger LOG = Logger.getLogger(IssueTypePickerRestInterface.class);

    private final JiraAuthenticationContext  jac;
    private final ConstantsManager constantsManager;

    public IssueTypePickerRestInterface( JiraAuthenticationContext jac)
    {
        this.jac = jac;
        this.constantsManager = ComponentAccessor.getConstantsManager();
    }

    @RequiresXsrfCheck
	@GET
    @Path("/picker")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)    
    @Produces({ MediaType.APPLICATION_JSON })
    public Response issueTypePicker(@Context HttpServletRequest hsr, @QueryParam("query") String query)
    {
        if (jac.getLoggedInUser() == null){
            return Response.status(Status.UNAUTHORIZED).build();
        }
        // exclude may repeat. Values are lower-cased and blanks dropped, so exclusion compares
        // names without regard to case.
        String[] excludes = hsr.getParameterValues("exclude");
        Set<String> exSet = new HashSet<String>();
        if (excludes != null) {
        	for	(String ex : excludes) {
        		if (StringUtils.isNotBlank(ex)) {
        			exSet.add(ex.toLowerCase());
        		}
        	}
        }
        
    	Collection<IssueType> its = constantsManager.getAllIssueTypeObjects();
    	IssueTypeResult itr = new IssueTypeResult();
    	for (IssueType it : its) {
    		// With a null query, containsIgnoreCase is false for every name, so the result is
    		// empty; an empty query matches every name.
    		if (StringUtils.containsIgnoreCase(it.getName(), query) && !exSet.contains(it.getName().toLowerCase())) {
    			IssueTypeItem iti = new IssueTypeItem();
    			StringBuilder html = new StringBuilder();
    			String name = it.getName();
    			if (!exSet.contains(name.toLowerCase())) {
	    			int len = name.length();
	    			// Scans the name left to right. Where the rest of the name starts with the
	    			// query (ignoring case), that slice keeps its original case, is wrapped in
	    			// <b>, and the index jumps past it. Name "Sub-task" with query "TASK" gives
	    			// "Sub-<b>task</b>"; "aaa" with "aa" gives "<b>aa</b>a", because matches never
	    			// overlap.
	    			for (int charIndex=0;charIndex<len;charIndex++) {
	    				if (!query.isEmpty() && StringUtils.startsWithIgnoreCase(name.substring(charIndex), query)) {
	    	    			String part = name.substring(charIndex, charIndex + query.length());
	    					html.append("<b>");
	    					html.append(part);
    						html.append("</b>");
    						charIndex += query.length() - 1;
		    			} else {
    						html.append(name.charAt(charIndex));
		    			}
	    			}
    			}
    	    	iti.name = it.getName();
    	    	iti.html = html.toString();
    			itr.groups.add(iti);
    		}
    	}
    	itr.total = itr.groups.size();
    	// For example, 3 matches among 10 issue types gives "3 of 10".
    	itr.header = "" + itr.total + " of " + its.size();
        return Response.ok(itr).build();        
    }
	
}
