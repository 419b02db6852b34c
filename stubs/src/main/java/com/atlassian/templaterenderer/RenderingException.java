// Stand-in for the template renderer plug-in's RenderingException (com.atlassian API not served by any registry).
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {
    public RenderingException(Throwable cause) {
        super(cause);
    }
}
