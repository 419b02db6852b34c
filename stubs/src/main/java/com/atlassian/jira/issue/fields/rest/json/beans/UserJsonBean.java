// Stand-in for Jira's UserJsonBean class (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.fields.rest.json.beans;

public class UserJsonBean {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
