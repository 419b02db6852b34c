// Stand-in for SAL's ApplicationProperties interface (com.atlassian API not served by any registry).
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);

    String getVersion();
}
