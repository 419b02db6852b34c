// Stand-in for the plugin manager's PluginLicense interface (com.atlassian API not served by any registry).
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    boolean isValid();
}
