// Stand-in for the plugin framework's PluginKeyStack, which ActiveObjects calls at run time: no plug-in is on the stack here.
package com.atlassian.plugin.util;

public final class PluginKeyStack {
    private PluginKeyStack() {
    }

    public static String getFirstPluginKey() {
        return null;
    }
}
