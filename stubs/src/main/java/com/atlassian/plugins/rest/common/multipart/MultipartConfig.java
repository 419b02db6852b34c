// Stand-in for the REST plug-in's MultipartConfig interface (com.atlassian API not served by any registry).
package com.atlassian.plugins.rest.common.multipart;

public interface MultipartConfig {
    long getMaxFileSize();

    long getMaxSize();
}
