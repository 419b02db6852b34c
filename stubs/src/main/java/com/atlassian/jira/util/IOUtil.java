// Stand-in for Jira's IOUtil class (com.atlassian API not served by any registry).
package com.atlassian.jira.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public final class IOUtil {
    private IOUtil() {
    }

    public static int copy(InputStream input, OutputStream output) throws IOException {
        return IOUtils.copy(input, output);
    }

    public static void shutdownStream(Closeable stream) {
        IOUtils.closeQuietly(stream);
    }
}
