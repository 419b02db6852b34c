// Stand-in for atlassian-scheduler's SchedulerServiceException (com.atlassian API not served by any registry).
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
}
