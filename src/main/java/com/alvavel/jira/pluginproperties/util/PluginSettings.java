/*
 * Keeps per-plugin string and boolean values in SAL global plugin settings. Each key is prefixed
 * with a shared namespace and the plugin name so that values from different plugins don't collide.
 * Booleans are stored as text and read back by a case-insensitive match against "true".
 */
package com.alvavel.jira.pluginproperties.util;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * PluginSettingsFactory from the atlassian-sal-api component.
 */
public class PluginSettings
{
    private final PluginSettingsFactory pluginSettingsFactory;

    /**
     * Keys are built as NAMESPACE + pluginName + "__" + key, so pluginName "Foo" and key "bar"
     * give "Alvavel__Foo__bar".
     */
    private static final String NAMESPACE = "Alvavel__";

    public PluginSettings(PluginSettingsFactory pluginSettingsFactory)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }
    
    public void setPluginSettings(String pluginName, String key, String value)
    {
        // Each call asks the factory for the global settings again; nothing is cached here.
        pluginSettingsFactory.createGlobalSettings().put(NAMESPACE + pluginName + "__" + key, value);
    }
    
    public void setPluginSettings(String pluginName, String key, boolean value)
    {
        pluginSettingsFactory.createGlobalSettings().put(NAMESPACE + pluginName + "__" + key, Boolean.toString(value));
    }
    
    public String getPluginSetting(String pluginName, String key, String def) {
    	Object obj = pluginSettingsFactory.createGlobalSettings().get(NAMESPACE + pluginName + "__" + key);
    	// Only a missing key yields def. A stored value is returned through toString.
    	return obj==null ? def : obj.toString();
    }
    
    public boolean getPluginSettingAsBoolean(String pluginName, String key, boolean def) {
    	Object obj = pluginSettingsFactory.createGlobalSettings().get(NAMESPACE + pluginName + "__" + key);
    	// Stored text other than "true" in any case, such as "yes" or "1", reads as false rather
    	// than def.
    	return obj==null ? def : "true".equalsIgnoreCase(obj.toString());
    }
}
