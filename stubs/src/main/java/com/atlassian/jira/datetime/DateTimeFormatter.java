// Stand-in for Jira's DateTimeFormatter interface (com.atlassian API not served by any registry).
package com.atlassian.jira.datetime;

import java.util.Date;

public interface DateTimeFormatter {
    DateTimeFormatter forLoggedInUser();

    String format(Date date);
}
