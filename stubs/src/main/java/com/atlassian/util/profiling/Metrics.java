// Stand-in for atlassian-profiling's Metrics, which ActiveObjects calls at run time: measures nothing here.
package com.atlassian.util.profiling;

public final class Metrics {
    private Metrics() {
    }

    public static Builder metric(String name) {
        return new Builder();
    }

    public static final class Builder {
        public Builder invokerPluginKey(String pluginKey) {
            return this;
        }

        public Builder tag(String key, String value) {
            return this;
        }

        public Builder withAnalytics() {
            return this;
        }

        public Ticker startTimer() {
            return () -> {
            };
        }
    }
}
