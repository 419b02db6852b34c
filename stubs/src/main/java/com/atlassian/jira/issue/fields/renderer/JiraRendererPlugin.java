// Stand-in for Jira's JiraRendererPlugin interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.fields.renderer;

public interface JiraRendererPlugin {
    String render(String value, IssueRenderContext context);
}
