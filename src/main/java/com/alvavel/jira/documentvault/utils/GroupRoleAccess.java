package com.alvavel.jira.documentvault.utils;

/**
 * hold the group and role access results
 */
public class GroupRoleAccess {
    /**
     * Combines four access results with OR. The group and role results must not be null, while the
     * user-field and group-field results may be null and then count as no access.
     */
    private Access ga;
    private Access ra;
    private Access uc;
    private Access ug;
    
    public GroupRoleAccess(final Access groupAccess, final Access roleAccess, final Access userCfAccess, final Access groupCfAccess) {
        ga = groupAccess;
        ra = roleAccess;
        uc = userCfAccess;
        ug = groupCfAccess;
    }
    
    public boolean getReadOnly() {
        return ga.getReadOnly() || ra.getReadOnly() || (uc != null && uc.getReadOnly()) || (ug != null && ug.getReadOnly());
    }
    
    public boolean getReadWrite() {
        return ga.getReadWrite() || ra.getReadWrite() || (uc != null && uc.getReadWrite()) || (ug != null && ug.getReadWrite());
    }
    
    public boolean getHasAccess() {
        return ga.getHasAccess() || ra.getHasAccess() || (uc != null && uc.getHasAccess()) || (ug != null && ug.getHasAccess());
    }
}
