// Stand-in for atlassian-core's FileUtils class (com.atlassian API not served by any registry).
package com.atlassian.core.util;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    private FileUtils() {
    }

    public static void copyFile(File source, File destination) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(source, destination);
    }
}
