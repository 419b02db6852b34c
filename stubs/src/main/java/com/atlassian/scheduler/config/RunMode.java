// Stand-in for atlassian-scheduler's RunMode enum (com.atlassian API not served by any registry).
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER
}
