/*
 * Modes for handling Jira's built-in attachments next to vault documents.
 */
package com.alvavel.jira.documentvault.types;

public enum JiraAttachmentFunctionality {
    SHOW_ATTACHMENTS, TURN_OFF_ATTACHMENTS, MERGE_ATTACHMENTS_WITH_DV
}
