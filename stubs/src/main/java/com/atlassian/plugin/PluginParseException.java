// Stand-in for the plugin framework's PluginParseException (com.atlassian API not served by any registry).
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
