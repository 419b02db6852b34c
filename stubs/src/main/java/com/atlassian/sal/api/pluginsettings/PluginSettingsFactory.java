// Stand-in for SAL's PluginSettingsFactory interface (com.atlassian API not served by any registry).
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
