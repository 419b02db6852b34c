// Stand-in for atlassian-scheduler's JobRunnerKey class (com.atlassian API not served by any registry).
package com.atlassian.scheduler.config;

public final class JobRunnerKey {
    private final String id;

    private JobRunnerKey(String id) {
        this.id = id;
    }

    /**
     * A null id is accepted here, unlike atlassian-scheduler, which rejects it.
     */
    public static JobRunnerKey of(String id) {
        return new JobRunnerKey(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JobRunnerKey && id.equals(((JobRunnerKey) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
