// Stand-in for OFBiz's UtilDateTime class, as bundled with Jira (not served by any registry).
package org.ofbiz.core.util;

import java.sql.Timestamp;

public final class UtilDateTime {
    private UtilDateTime() {
    }

    public static Timestamp nowTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }
}
