/*
 * Active Objects entity for the access_group table, holding a group name and its creation date.
 */
package com.alvavel.jira.documentvault.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("access_group")
public interface OldAccessGroup extends Entity {
	void setGroup(String value);
	String getGroup();
	
	void setCreated(Date value);
	Date getCreated();
}
