// Stand-in for SAL's UrlMode enum (com.atlassian API not served by any registry).
package com.atlassian.sal.api;

public enum UrlMode {
    CANONICAL
}
