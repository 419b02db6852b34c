// Stand-in for Jira's RendererManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

public interface RendererManager {
    JiraRendererPlugin getRendererForField(FieldLayoutItem fieldConfig);
}
