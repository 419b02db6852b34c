// Stand-in for atlassian-scheduler's JobDetails interface (com.atlassian API not served by any registry).
package com.atlassian.scheduler.status;

public interface JobDetails {
}
