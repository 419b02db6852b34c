/*
 * Turns a throwable into short text for logs and messages, mostly through commons-lang
 * ExceptionUtils, and reduces it to its root cause first wherever the method says so.
 */
package com.alvavel.jira.documentvault.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ExceptionUtil {

    private final static int STACK_LINES = 37;

    /**
     * Gives the root cause's "ClassName: message" text plus its top frame as "class.method
     * (line)"; with no frames it falls back to a capped trace.
     */
    public static String getSnipit(Throwable t) {
        t = getRootCause(t);
        String message = ExceptionUtils.getMessage(t);
        String stackOutput = null;
        StackTraceElement[] stack = t.getStackTrace();
        if (stack == null || stack.length == 0) {
            stackOutput = getExceptionSnippet(t);
        } else {
            stackOutput = stack[0].getClassName() + "." + stack[0].getMethodName() + " (" + stack[0].getLineNumber() + ")";
        }
        String snipit = null;
        if (message == null && stackOutput == null) {
            snipit = t.toString();
        } else {
            if (message == null) {
                snipit = stackOutput;
            } else {
                if (stackOutput == null) {
                    snipit = message;
                } else {
                    snipit = message + "\n" + stackOutput;
                }
            }
        }
        // Removes "<init>" so a constructor frame reads like "com.x.Foo. (12)".
        snipit = snipit.replace("<init>", "");
        return snipit;
    }

    /**
     * Writes a header of simple class name and localized message, then at most 37 trace lines,
     * each ended with CRLF; returns null for a null throwable.
     */
    public static String getExceptionSnippet(Throwable e) {
        String stack = null;
        if (e != null) {
            StringBuffer sb = new StringBuffer();
            String[] stackLines = ExceptionUtils.getStackTrace(e).split("\n");
            sb.append(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage() + ":\n");

            for (int i = 0; i < Math.min(STACK_LINES, stackLines.length); i++)
                sb.append(stackLines[i] + "\r\n");

            stack = sb.toString();
        }
        return stack;
    }

    public static Throwable getRootCause(Throwable t) {
        // If ExceptionUtils.getRootCause yields null, t itself is kept as the root.
        Throwable rootCause = ExceptionUtils.getRootCause(t);
        if (rootCause != null) {
            t = rootCause;
        }
        return t;
    }

    public static String getMessageAndStack(Throwable t) {
        // The message comes from the root cause, but the snippet comes from t itself.
        return StringUtils.defaultString(getMessage(t), "no message") + " " + StringUtils.defaultString(getExceptionSnippet(t), "no stack trace");
    }

    public static String getMessage(Throwable t) {
        return ExceptionUtils.getMessage(getRootCause(t));
    }

    public static String getRootCauseMessage(Throwable t) {
        return ExceptionUtils.getMessage(getRootCause(t));
    }

    public static String getStackTrace(Throwable t) {
        String stackTrace = ExceptionUtils.getStackTrace(t);
        return (stackTrace == null) ? "" : stackTrace;
    }

    public static String getStackTraceAsHtml(Throwable t) {
        String strace = ExceptionUtils.getStackTrace(t);
        // Gives the same trace with each newline turned into <br/> for HTML display.
        return strace.replace("\n", "<br/>");
    }

}
