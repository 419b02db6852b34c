// Stand-in for the plugin framework's PluginController interface (com.atlassian API not served by any registry).
package com.atlassian.plugin;

public interface PluginController {
    void enablePluginModule(String completeKey);

    void disablePluginModule(String completeKey);
}
