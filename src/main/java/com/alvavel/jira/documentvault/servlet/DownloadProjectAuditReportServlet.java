/*
 * Builds a CSV of vault access audit records for one project, covering the 30 days before the
 * request. The project comes from the "projectKey" parameter. A Jira admin is let in even when no
 * project has that key, while a project admin must administer the project that was found. Records
 * come from AoService with a cutoff of now minus 30 days. Each record becomes one row: keys, file
 * name, the user's display name or the stored user key, the access time split into parts, a time
 * formatted for the viewer, and the vault flag. The text is sent as UTF-8 with its byte length.
 */
package com.alvavel.jira.documentvault.servlet;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringEscapeUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultAudit;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.permissions.utils.PermissionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class DownloadProjectAuditReportServlet extends HttpServlet
{
	private static final Logger		LOG						= Logger.getLogger(DownloadProjectAuditReportServlet.class);

	private final LicenseUtil		licenseUtil;
	private final I18nHelper		i18nHelper;
	private final AoService			ao;
	private final DateTimeFormatter	dateTimeFormatter;
	private final UserManager		um;

	public DownloadProjectAuditReportServlet(LicenseUtil licenseUtil, AoService ao, DateTimeFormatter dateTimeFormatter, UserManager um)
	{
		this.licenseUtil = licenseUtil;
		this.i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		this.ao = ao;
		this.dateTimeFormatter = dateTimeFormatter;
		this.um = um;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if (licenseUtil.isLicensed())
		{
			// An unknown or missing key gives a null project, and then only the Jira admin check
			// can pass.
			Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(req.getParameter("projectKey"));
			// Thanks to the null check, isProjectAdmin is never called with the id of a missing
			// project.
			if ((project != null && PermissionUtils.isProjectAdmin(project.getId())) || PermissionUtils.isJiraAdmin())
			{
				// The UTF-8 charset named here matches the encoding used for the bytes at the end.
				resp.setContentType("text/csv;charset=UTF-8");
				ServletOutputStream outputStream = resp.getOutputStream();
				DateTime dt = new DateTime();
				int y = dt.getYear();
				int m = dt.getMonthOfYear();
				int d = dt.getDayOfMonth();
				int hr = dt.getHourOfDay();
				int mi = dt.getMinuteOfHour();
				int se = dt.getSecondOfMinute();
				int ss = dt.getMillisOfSecond();
				String dtStr = String.format("%04d%02d%02d_%02d%02d%02d_%04d", y, m, d, hr, mi, se, ss);

				resp.setHeader("Content-Disposition", "attachment; filename=\"DVAuditProjects." + dtStr + ".csv\"");
				// dt is reused: it is moved back 30 days from the moment it was created, and that
				// instant is passed as the cutoff below.
				dt = dt.minusDays(30);
				// This reads the same parameter that was used to find the project, and the query
				// filters on this raw key.
				String projectKey = req.getParameter("projectKey");
				VaultAudit[] recs = ao.getVaultAuditEqualOrAfter(projectKey, dt.toDate());
				StringBuilder str = new StringBuilder();
				// The header has eleven columns, so every row below must write eleven fields in
				// this order.
				str.append("Project Key,Issue Key,File Name,Accessed By,Accessed Year,Accessed Month,Accessed Day,Accessed Hour (24hr),Accessed Minute,Accessed,Is Vault File\n");

				if (recs != null && recs.length > 0)
				{
					for (VaultAudit rec : recs)
					{
						str.append(StringEscapeUtils.escapeCsv(rec.getProjectKey()));
						str.append(",");
						str.append(StringEscapeUtils.escapeCsv(rec.getIssueKey()));
						str.append(",");
						str.append(StringEscapeUtils.escapeCsv(rec.getFileName()));
						str.append(",");
						// The audit stores a user key; when no user is found for it, the raw key
						// is written in place of a display name.
						ApplicationUser user = um.getUserByKey(rec.getAccessUser());
						str.append(StringEscapeUtils.escapeCsv(user == null ? rec.getAccessUser() : user.getDisplayName()));
						str.append(",");
						// The parts come from a Joda DateTime in its default zone; the hour runs
						// from 0 to 23, as the header says.
						dt = new DateTime(rec.getAccessed());
						y = dt.getYear();
						m = dt.getMonthOfYear();
						d = dt.getDayOfMonth();
						hr = dt.getHourOfDay();
						mi = dt.getMinuteOfHour();
						str.append(y);
						str.append(",");
						str.append(m);
						str.append(",");
						str.append(d);
						str.append(",");
						str.append(hr);
						str.append(",");
						str.append(mi);
						// The formatted time is wrapped in quotes by hand, so any comma the
						// viewer's date format produces stays inside one field.
						str.append(",\"");
						str.append(dateTimeFormatter.forLoggedInUser().format(rec.getAccessed()));
						str.append("\",");
						str.append(rec.getIsVaultAttachment());
						str.append("\n");
					}
				}
				else
				{
					// With no records, the file holds the header and then this one message line.
					str.append("No data in the last month\n");
				}

				// The bytes are encoded explicitly as UTF-8, so non-ASCII names match the declared
				// charset and the Content-Length.
				byte[] bytes = str.toString().getBytes(StandardCharsets.UTF_8);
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

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{}
}
