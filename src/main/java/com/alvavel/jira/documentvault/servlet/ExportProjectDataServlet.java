/*
 * Exports the vault attachments and comments of one project as a downloadable JSON file, for Jira
 * admins only. The project key comes from the "projectKey" parameter. Each attachment record from
 * AoService is paired with its file path under the JIRA home, built by DocumentVaultManagerImpl.
 * Each comment is wrapped in a DTO, and both lists go into an ExportData that Gson serializes with
 * a fixed date pattern. Only doGet is overridden, so a POST falls back to HttpServlet's default
 * handling.
 */
package com.alvavel.jira.documentvault.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.util.I18nHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultComment;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.ao.dto.VaultCommentDto;
import com.alvavel.jira.documentvault.ao.dto.VaultFileAttachmentDto;
import com.alvavel.jira.documentvault.components.DocumentVaultManagerImpl;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.permissions.utils.PermissionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;

public class ExportProjectDataServlet extends HttpServlet
{
	private final LicenseUtil	licenseUtil;
	private final AoService		ao;
	private final I18nHelper	i18nHelper;
	private final JiraHome		jiraHome;

	public ExportProjectDataServlet(LicenseUtil licenseUtil, AoService ao, JiraHome jiraHome)
	{
		this.licenseUtil = licenseUtil;
		this.ao = ao;
		this.i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		this.jiraHome = jiraHome;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if (licenseUtil.isLicensed())
		{
			// Unlike the report servlets, being a project admin is not enough here.
			if (PermissionUtils.isJiraAdmin())
			{
				resp.setContentType("text/json;charset=UTF-8");
				ServletOutputStream outputStream = resp.getOutputStream();
				// The key is used both for the two queries and in the download file name.
				String pKey = req.getParameter("projectKey");
				ExportData data = new ExportData();
				VaultFileAttachment[] fArr = ao.getVaultAttachmentByProject(pKey);
				List<VaultFileAttachmentDto> fList = new ArrayList<VaultFileAttachmentDto>();

				if (fArr != null && fArr.length > 0)
				{
					for (VaultFileAttachment fa : fArr)
					{
						// The path is computed from the JIRA home and the record's own project
						// key, issue key and file name, and is stored in the DTO next to the
						// record.
						String file = DocumentVaultManagerImpl.getAttachmentDirectoryAndName(jiraHome, fa, fa.getFileName(), fa.getProjectKey(), fa.getIssueKey());

						fList.add(new VaultFileAttachmentDto(fa, file));
					}
				}
				// With no attachments, fList stays empty and the JSON holds an empty array.
				data.setAttachments(fList);

				VaultComment[] cArr = ao.getVaultCommentsByProject(pKey);
				List<VaultCommentDto> cList = new ArrayList<VaultCommentDto>();

				if (cArr != null && cArr.length > 0)
				{
					for (VaultComment c : cArr)
					{
						cList.add(new VaultCommentDto(c));
					}
				}
				data.setComments(cList);

				// The pattern gives milliseconds and an ISO offset; XXX writes "Z" for UTC, so
				// 14:05:09.123 at two hours ahead appears as T14:05:09.123+02:00.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").create();
				DateTime dt = new DateTime();
				int y = dt.getYear();
				int m = dt.getMonthOfYear();
				int d = dt.getDayOfMonth();
				int hr = dt.getHourOfDay();
				int mi = dt.getMinuteOfHour();
				int se = dt.getSecondOfMinute();
				int ss = dt.getMillisOfSecond();
				// The stamp uses the same layout as the CSV download servlets, with milliseconds
				// padded to four digits.
				String dtStr = String.format("%04d%02d%02d_%02d%02d%02d_%04d", y, m, d, hr, mi, se, ss);

				resp.setHeader("Content-Disposition", "attachment; filename=\"DocVaultExport_" + pKey + "_" + dtStr + ".json\"");
				String str = gson.toJson(data);
				// Encoding as UTF-8 matches the declared charset, and the byte count, not the
				// string length, becomes the Content-Length.
				byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
				resp.setContentLength(bytes.length);
				outputStream.write(bytes);
			}
			else
			{
				resp.getWriter().append("<div style='color:red'>You are not authorised to do this!</div>");
			}
		}
		else
		{
			resp.getWriter().append("<div style='color:red'>" + i18nHelper.getText("documentvault.licenseIsNoLongerValid") + "</div>");
		}
	}
}
