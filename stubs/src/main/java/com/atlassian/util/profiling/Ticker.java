// Stand-in for atlassian-profiling's Ticker, which ActiveObjects calls at run time: a no-op here.
package com.atlassian.util.profiling;

public interface Ticker extends AutoCloseable {
    @Override
    void close();
}
