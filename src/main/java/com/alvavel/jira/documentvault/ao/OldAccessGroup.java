package com.alvavel.jira.documentvault.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("access_group")
public interface OldAccessGroup extends Entity {
	void setAccessGroup(String value);
	String getGroup();
	
	void setAccessCreated(Date value);
	Date getCreated();
}
