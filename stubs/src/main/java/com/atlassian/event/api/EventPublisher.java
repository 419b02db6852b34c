// Stand-in for the event library's EventPublisher interface (com.atlassian API not served by any registry).
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
