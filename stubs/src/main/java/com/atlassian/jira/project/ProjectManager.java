// Stand-in for Jira's ProjectManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectObjByKey(String key);

    Project getProjectByCurrentKey(String key);

    List<Project> getProjectObjects();
}
