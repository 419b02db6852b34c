/*
 * Makes GettingStartedAction8 available unchanged, except that the SupportedMethods annotation
 * admits only GET requests; the constructor just passes the application properties on.
 */
package com.alvavel.jira.documentvault.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.sal.api.ApplicationProperties;

@SupportedMethods({RequestMethod.GET})
public class GettingStartedAction9 extends GettingStartedAction8 {

    public GettingStartedAction9(final ApplicationProperties ap) {
	super(ap);
    }



}
