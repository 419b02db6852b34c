// Stand-in for atlassian-scheduler's JobRunnerRequest interface (com.atlassian API not served by any registry).
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;

public interface JobRunnerRequest {
    JobId getJobId();
}
