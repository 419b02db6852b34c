/*
 * Renders comment text for an issue with the renderer that the issue's field layout assigns to the
 * comment field.
 */
package com.alvavel.jira.documentvault.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

/**
 * Render the text for comments
 */
public class RendererUtils {
    private final RendererManager rendererManager;
    private final FieldLayoutManager fieldLayoutManager;
    
    public RendererUtils(final RendererManager rendererManager, final FieldLayoutManager fieldLayoutManager) {
        this.rendererManager = rendererManager;
        this.fieldLayoutManager = fieldLayoutManager;
    }
    
    public String renderBody(final String body, final Issue issue) {
        // The layout is looked up for each issue, so the same body can render differently on
        // issues with different field configurations.
        FieldLayoutItem fieldLayoutItem = fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem("comment");
        if (fieldLayoutItem != null) {
            final JiraRendererPlugin renderer = rendererManager.getRendererForField(fieldLayoutItem);
            return renderer.render(body, issue.getIssueRenderContext());
        } else {
            // Without a comment layout item, the fixed text "error rendering text" is returned
            // instead of the raw body.
            return "error rendering text";
        }
    }
}
