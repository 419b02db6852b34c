// Stand-in for the gzip filter's repackaged commons-lang StringEscapeUtils (com.atlassian API not served by any registry).
package com.atlassian.gzipfilter.org.apache.commons.lang;

public class StringEscapeUtils {
    private StringEscapeUtils() {
    }

    public static String escapeCsv(String text) {
        return org.apache.commons.lang.StringEscapeUtils.escapeCsv(text);
    }

    public static String escapeHtml(String text) {
        return org.apache.commons.lang.StringEscapeUtils.escapeHtml(text);
    }

    public static String escapeJavaScript(String text) {
        return org.apache.commons.lang.StringEscapeUtils.escapeJavaScript(text);
    }
}
