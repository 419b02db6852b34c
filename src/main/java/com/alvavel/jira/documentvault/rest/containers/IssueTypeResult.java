/*
 * Picker response holding the header text, the match count and the matched items; the list starts
 * empty.
 */
package com.alvavel.jira.documentvault.rest.containers;

import java.util.ArrayList;
import java.util.List;

public class IssueTypeResult {
	public String header;
	public int total;        	

	public List<IssueTypeItem> groups;
	
	public IssueTypeResult() {
		groups = new ArrayList<IssueTypeItem>();
	}
}
