/*
 * One picker suggestion: the type name, its highlighted HTML, and labels, which start as an empty
 * array.
 */
package com.alvavel.jira.documentvault.rest.containers;

public class IssueTypeItem {
	public String name;    	
	public String html;
	public String[] labels;
	
	public IssueTypeItem() {
		labels = new String[0];
	}
}
