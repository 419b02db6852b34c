// Stand-in for atlassian-scheduler's Schedule class (com.atlassian API not served by any registry).
package com.atlassian.scheduler.config;

public final class Schedule {
    private Schedule() {
    }

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule();
    }
}
