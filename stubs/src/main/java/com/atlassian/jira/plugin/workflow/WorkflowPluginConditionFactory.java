// Stand-in for Jira's WorkflowPluginConditionFactory interface (com.atlassian API not served by any registry).
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginConditionFactory extends WorkflowPluginFactory {
}
