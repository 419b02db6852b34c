/*
 * Holds the vault attachments and comments of one project export; ExportProjectDataServlet fills
 * it through the setters and serializes it with Gson, and because both lists start empty, an unset
 * field comes out as an empty JSON array.
 */
package com.alvavel.jira.documentvault.servlet;

import com.alvavel.jira.documentvault.ao.dto.VaultCommentDto;
import com.alvavel.jira.documentvault.ao.dto.VaultFileAttachmentDto;

import java.util.ArrayList;
import java.util.List;

public class ExportData {
	private List<VaultFileAttachmentDto> attachments = new ArrayList<VaultFileAttachmentDto>();
	private List<VaultCommentDto> comments = new ArrayList<VaultCommentDto>();

	public List<VaultFileAttachmentDto> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<VaultFileAttachmentDto> attachments) {
		this.attachments = attachments;
	}

	public List<VaultCommentDto> getComments() {
		return comments;
	}

	public void setComments(List<VaultCommentDto> comments) {
		this.comments = comments;
	}
}
