// Stand-in for Jira's VelocityManager interface (com.atlassian API not served by any registry).
package com.atlassian.velocity;

import java.util.Map;

public interface VelocityManager {
    String getBody(String templateDirectory, String template, Map<String, ?> contextParameters);
}
