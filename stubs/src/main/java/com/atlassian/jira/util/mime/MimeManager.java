// Stand-in for Jira's MimeManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.util.mime;

public interface MimeManager {
    String getSanitisedMimeType(String contentType, String fileName);
}
