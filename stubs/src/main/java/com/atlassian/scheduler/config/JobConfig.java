// Stand-in for atlassian-scheduler's JobConfig class (com.atlassian API not served by any registry).
package com.atlassian.scheduler.config;

public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;

    private JobConfig(JobRunnerKey jobRunnerKey) {
        this.jobRunnerKey = jobRunnerKey;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey);
    }

    /** The host runs jobs when asked, so the schedule is not kept. */
    public JobConfig withSchedule(Schedule schedule) {
        return this;
    }

    public JobConfig withRunMode(RunMode runMode) {
        return this;
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }
}
