// Stand-in for the REST plug-in's FilePart interface (com.atlassian API not served by any registry).
package com.atlassian.plugins.rest.common.multipart;

import java.io.File;
import java.io.IOException;

public interface FilePart {
    String getName();

    String getContentType();

    boolean isFormField();

    void write(File file) throws IOException;
}
