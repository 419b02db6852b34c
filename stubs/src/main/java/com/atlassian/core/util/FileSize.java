// Stand-in for atlassian-core's FileSize class (com.atlassian API not served by any registry).
package com.atlassian.core.util;

import java.text.DecimalFormat;

public class FileSize {
    private static final long KB = 1024;
    private static final long MB = KB * 1024;

    private FileSize() {
    }

    /** Formats a byte count as kB below one megabyte and as MB from there on. */
    public static String format(long size) {
        if (size < MB) {
            return new DecimalFormat("0.0").format(size / (double) KB) + " kB";
        }
        return new DecimalFormat("0.00").format(size / (double) MB) + " MB";
    }
}
