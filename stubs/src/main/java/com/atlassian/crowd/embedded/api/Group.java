// Stand-in for Crowd's Group interface (com.atlassian API not served by any registry).
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
