/*
 * Serves a CSV download of the projects in which the document vault is switched on, for a project
 * admin or Jira admin while the license is valid. doGet first reads the global
 * "activateInProjects" parameter through AoService. When it is off, the body is one localized
 * message. Otherwise all projects are sorted by name, and each one whose own plugin setting is
 * true adds a key,name row; a localized header row goes in front only when at least one row was
 * written. The body is built fully in memory before any byte is sent, so Content-Length can be set
 * first.
 */
package com.alvavel.jira.documentvault.servlet;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringEscapeUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.permissions.utils.PermissionUtils;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class DownloadProjectActivationReportServlet extends HttpServlet
{
	private static final Logger		LOG													= Logger.getLogger(DownloadProjectActivationReportServlet.class);

	private final LicenseUtil		licenseUtil;
	private final I18nHelper		i18nHelper;
	private final PluginSettings	ps;
	private final AoService			ao;

	/**
	 * The I18nHelper is looked up once here, not per request, so every request reuses the one
	 * taken at construction.
	 */
	public DownloadProjectActivationReportServlet(LicenseUtil licenseUtil, PluginSettings ps, AoService ao)
	{
		this.licenseUtil = licenseUtil;
		this.i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		this.ps = ps;
		this.ao = ao;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if (licenseUtil.isLicensed())
		{
			// Either role is enough, and no specific project is passed to the project-admin check.
			if (PermissionUtils.isAProjectAdmin() || PermissionUtils.isJiraAdmin())
			{
				resp.setContentType("text/csv");
				ServletOutputStream outputStream = resp.getOutputStream();
				DateTime dt = new DateTime();
				int y = dt.getYear();
				int m = dt.getMonthOfYear();
				int d = dt.getDayOfMonth();
				int hr = dt.getHourOfDay();
				int mi = dt.getMinuteOfHour();
				int se = dt.getSecondOfMinute();
				int ss = dt.getMillisOfSecond();
				// Year has four digits, the other date and time parts have two, and milliseconds
				// are padded to four, so 7 ms becomes "0007".
				String dtStr = String.format("%04d%02d%02d_%02d%02d%02d_%04d", y, m, d, hr, mi, se, ss);

				resp.setHeader("Content-Disposition", "attachment; filename=\"DVActivatedProjects." + dtStr + ".csv\"");
				StringBuilder str = new StringBuilder();
				// This is the global switch; the per-project settings below are read only when it
				// is true.
				boolean activateInProjects = ao.getParameterBooleanValue("activateInProjects");

				if (!activateInProjects)
				{
					str.append(i18nHelper.getText("documentvault.notActivedForProjects"));
				}
				else
				{
					List<Project> projectsImut = ComponentAccessor.getProjectManager().getProjectObjects();
					// The projects are copied into a new ArrayList so that the sort works on a
					// list this method owns, not on the one the project manager returned.
					List<Project> projects = new ArrayList<Project>();
					projects.addAll(projectsImut);
					Collections.sort(projects, new Comparator<Project>()
					{
						@Override
						public int compare(Project lhs, Project rhs)
						{
							// Names are lowercased before comparing, so "alpha" sorts before
							// "Beta"; a plain compareTo would put "Beta" first because uppercase
							// letters sort before lowercase ones.
							return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
						}
					});

					if (projects != null && projects.size() > 0)
					{
						for (Project project : projects)
						{
							// The setting key comes from the project key, and a missing setting
							// counts as not activated.
							boolean activatedForThisProject = ps.getPluginSettingAsBoolean("DocVault", Constants.getPsActiveKey(project.getKey()), false);

							if (activatedForThisProject)
							{
								// escapeCsv quotes a value that holds a comma, quote or line break
								// and doubles any inner quotes, so a name like My, Project stays
								// in one column.
								str.append(StringEscapeUtils.escapeCsv(project.getKey()));
								str.append(",");
								str.append(StringEscapeUtils.escapeCsv(project.getName()));
								str.append("\n");
							}
						}
						// Only the activated rows above append to str, so it is empty here exactly
						// when no project matched.
						if (str.length() == 0)
						{
							str.append(i18nHelper.getText("documentvault.noProjectActivated"));
						}
						else
						{
							// Each insert goes at index 0, so the steps run in reverse: after
							// "\n", name, "," and key, the buffer starts with key,name and then
							// the line break.
							str.insert(0, "\n");
							str.insert(0, StringEscapeUtils.escapeCsv(i18nHelper.getText("admin.issue.export.field.name.project.name")));
							str.insert(0, ",");
							str.insert(0, StringEscapeUtils.escapeCsv(i18nHelper.getText("admin.issue.export.field.name.project.key")));
						}
					}
					else
					{
						str.append(i18nHelper.getText("documentvault.noProjectActivated"));
					}
				}
				// Content-Length is taken from the same byte array that is written, so the header
				// and the body always agree.
				byte[] bytes = str.toString().getBytes();
				resp.setContentLength(bytes.length);
				outputStream.write(bytes);
			}
			else
			{
				// This text goes through getWriter and no content type is set on this branch.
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
