/*
 * Active Objects entity for table group_access: each row names an access group, its scope as a
 * string and its creation date.
 */
package com.alvavel.jira.documentvault.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("group_access")
public interface VaultGroup extends Entity {
    void setGroupScope(String groupScope);
    String getGroupScope();
    void setAccessGroup(String group);
    String getAccessGroup();
    void setCreated(Date created);
    Date getCreated();
}
