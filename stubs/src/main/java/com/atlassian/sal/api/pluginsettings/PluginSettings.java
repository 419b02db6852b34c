// Stand-in for SAL's PluginSettings interface (com.atlassian API not served by any registry).
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);
}
