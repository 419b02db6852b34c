/*
 * Three access-group scopes: read-write, read-only and toggle.
 */
package com.alvavel.jira.documentvault.ao;

public enum GroupScopes {
	READ_WRITE, READ_ONLY, TOGGLE
}
