// Stand-in for Jira's JiraRendererModuleDescriptor interface (com.atlassian API not served by any registry).
package com.atlassian.jira.plugin.renderer;

public interface JiraRendererModuleDescriptor {
}
