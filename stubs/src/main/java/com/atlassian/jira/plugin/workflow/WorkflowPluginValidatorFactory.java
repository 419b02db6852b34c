// Stand-in for Jira's WorkflowPluginValidatorFactory interface (com.atlassian API not served by any registry).
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginValidatorFactory extends WorkflowPluginFactory {
}
