/*
 * Name/value row holding one plugin setting; the name is indexed because every lookup filters on
 * NAME.
 */
package com.alvavel.jira.documentvault.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("dv_parameter")
public interface DVParameter extends Entity {

	@Indexed
	void setName(String value);
	String getName();
	
	void setValue(String value);
	String getValue();
}
