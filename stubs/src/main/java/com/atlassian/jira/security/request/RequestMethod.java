// Stand-in for Jira's RequestMethod enum (com.atlassian API not served by any registry).
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET, POST
}
