// Stand-in for the ActiveObjects plug-in's ModelVersion class (com.atlassian API not served by any registry).
package com.atlassian.activeobjects.external;

public final class ModelVersion {
    private final int version;

    private ModelVersion(int version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(version == null ? 0 : Integer.parseInt(version));
    }

    public boolean isNewerThan(ModelVersion other) {
        return version > other.version;
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
