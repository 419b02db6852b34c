// Stand-in for the plugin manager's Option type (com.atlassian API not served by any registry).
package com.atlassian.upm.api.util;

public final class Option<A> {
    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> none() {
        return new Option<>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new java.util.NoSuchElementException();
        }
        return value;
    }
}
