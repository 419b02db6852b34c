// Stand-in for atlassian-scheduler's JobDetails interface (com.atlassian API not served by any registry).
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

public interface JobDetails {
    JobId getJobId();

    JobRunnerKey getJobRunnerKey();
}
