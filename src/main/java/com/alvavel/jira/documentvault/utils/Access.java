/*
 * Holds read-only and read-write flags and keeps hasAccess equal to their OR, recomputed by each
 * setter; all three start false.
 */
package com.alvavel.jira.documentvault.utils;

public class Access {
    private boolean readOnly;
    private boolean readWrite;
    private boolean hasAccess;

    public boolean getReadOnly() {
        return  readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        this.hasAccess = readOnly || readWrite;
    }

    public boolean getReadWrite() {
        return  readWrite;
    }

    public void setReadWrite(boolean readWrite) {
        this.readWrite = readWrite;
        this.hasAccess = readOnly || readWrite;
    }

    /**
     * hasAccess has no setter of its own and follows the other two flags.
     */
    public boolean getHasAccess() {
        return hasAccess;
    }


}
