// Stand-in for the ActiveObjects plug-in's ActiveObjectsUpgradeTask interface (com.atlassian API not served by any registry).
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
