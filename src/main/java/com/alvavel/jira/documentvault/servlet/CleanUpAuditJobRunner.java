/*
 * Scheduled job that deletes vault audit records older than 30 days. When the bean is constructed,
 * it registers itself as the runner for its key. It schedules the cleanup job only if no job with
 * that id is stored yet, to run once per cluster. On destroy it unregisters only the runner, and
 * runJob does the purge when it is called with the cleanup job id.
 */
package com.alvavel.jira.documentvault.servlet;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.alvavel.jira.documentvault.ao.AoService;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.jfree.util.Log;
import org.joda.time.DateTime;

public class CleanUpAuditJobRunner implements JobRunner {
	private SchedulerService schedulerService;

    private AoService ao;	
    
    public CleanUpAuditJobRunner (SchedulerService schedulerService, AoService ao) {
    	this.schedulerService = schedulerService;
        this.ao = ao;        
    }
    
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of("com.alvavel.docvault.jira.cronjob");
    public static final JobId JOB_ID_CLEAN_AUDIT = JobId.of("com.alvavel.docvault.jira.cleanaudit");
    
    @PostConstruct
    public void registerJob() throws SchedulerServiceException {
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
        
		JobDetails jd = schedulerService.getJobDetails(JOB_ID_CLEAN_AUDIT);
		if (jd == null) {
	        // The Quartz-style cron fields are second, minute, hour, day of month, month, day of
	        // week and year; this expression matches minute 59 of hour 23 every day.
	        schedulerService.scheduleJob(JOB_ID_CLEAN_AUDIT,
	                JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
	                        .withSchedule(Schedule.forCronExpression("* 59 23 * * ? *")) 
	                        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER));
		}
    }

    @PreDestroy
    public void unregisterJob() {
        // The stored job stays scheduled, and registerJob skips scheduling when it finds the job,
        // so editing the cron expression does not change a job that already exists.
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }

    /**
     * The cutoff is the current time minus 30 days, to the millisecond. A call with any other job
     * id does no work and still reports success.
     */
    public JobRunnerResponse runJob(JobRunnerRequest request) {        	
    	Log.info("Run Check " + new Date().toString() + ", " + (request.getJobId().equals(JOB_ID_CLEAN_AUDIT) ? "Cleanup Audit logs" : "Unknown"));
    	if (request.getJobId().equals(JOB_ID_CLEAN_AUDIT)) {    		
    		DateTime dt = new DateTime();
    		dt = dt.minusDays(30);
    		ao.purgeVaultAuditLogs(dt.toDate());
    		return JobRunnerResponse.success("Cleanup Audit logs processed");
    	}
        return JobRunnerResponse.success();
    }
}
