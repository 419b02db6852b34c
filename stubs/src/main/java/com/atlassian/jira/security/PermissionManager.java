// Stand-in for Jira's PermissionManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager {
    boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user);

    boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user);

    boolean hasProjects(ProjectPermissionKey permission, ApplicationUser user);
}
