// Stand-in for Crowd's User interface (com.atlassian API not served by any registry).
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();

}
