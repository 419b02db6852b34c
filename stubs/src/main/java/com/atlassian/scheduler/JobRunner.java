// Stand-in for atlassian-scheduler's JobRunner interface (com.atlassian API not served by any registry).
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
