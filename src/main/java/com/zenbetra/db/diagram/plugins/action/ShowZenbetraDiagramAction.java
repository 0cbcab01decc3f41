/*
 * Serves a diagram page: it finds the page named by space key and title and builds the download
 * URL of that page's ".edl" attachment named after the diagram. A Confluence WebWork action fills
 * the string properties and the managers through setters before execute runs. execute chooses a
 * resource root by the diagram type: one plugin resource path for "Database" and another for
 * "gui". In both cases it reads the context path, resolves the page and the attachment, and stores
 * the results for the view to read through the getters.
 */
package com.zenbetra.db.diagram.plugins.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletResponse;

public class ShowZenbetraDiagramAction extends ConfluenceActionSupport {
	protected PageManager pageManager = null;
	protected PermissionManager permissionManager = null;
	protected AttachmentManager attachmentManager = null;
	protected SettingsManager settingsManager = null;
	protected String baseURL;
	public String zenbetraResourceRoot;
	String attachedXMLDiagPath = "";
	private SpaceManager spaceManager;
	
	/**
	 * These start as "", and their getters turn a null into the literal text "null".
	 */
	String spaceKey = "", pageTitle = "", pageId = "";
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getPageId() {
		return (null == pageId ? "null" : pageId);
	}
	
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getSpaceKey() {
		return (null == spaceKey ? "null" : spaceKey);
	}
	
	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getPageTitle() {
		return (null == pageTitle ? "null" : pageTitle);
	}
		
	public String execute() {

		try {
			ServletActionContext.getRequest();
			HttpServletResponse response = ServletActionContext.getResponse();

			// Set before the type check, so these headers go out for every type, including ones
			// that match no branch.
			response.setHeader("Cache-Control", "cache, must-revalidate");
			response.setHeader("Pragma", "public");

			// The match is exact and case-sensitive. Any other type, including a null one read
			// back as "null", skips both branches, leaving baseURL and zenbetraResourceRoot null
			// and the path "".
			if ("Database".equals(getDigType())) {

				BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager
						.getInstance().getContainerContext()
						.getComponent("bootstrapManager");
				baseURL = bootstrapManager.getWebAppContextPath();
			
				// This resource root is used only for the "Database" type.
				zenbetraResourceRoot = baseURL
						+ "/download/resources/com.zenbetra.integration.dbconfluence:ZenbetraDBDiagram-key/resources";

				// A missing page makes getId throw, and the catch swallows it. baseURL and the
				// root stay set, while pageId and attachedXMLDiagPath keep their earlier values.
				Page validPageRef = pageManager.getPage(getSpaceKey(), getPageTitle());
				pageId = "" + validPageRef.getId();
			
				// Both branches look up diagram name plus ".edl", so "schema" becomes
				// "schema.edl".
				Attachment att = attachmentManager.getAttachment(validPageRef,
						getDigName() + ".edl");
			
				attachedXMLDiagPath = baseURL + att.getDownloadPath();
			}
		
			// Same steps as the "Database" branch; only the resource root path differs. The two
			// values cannot both match, so at most one branch runs.
			if ("gui".equals(getDigType())) {
			
				BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager
						.getInstance().getContainerContext()
						.getComponent("bootstrapManager");
				baseURL = bootstrapManager.getWebAppContextPath();

				zenbetraResourceRoot = baseURL
						+ "/download/resources/com.zenbetra.integration.confluence:ZenbetraUIDiagram-key/resources";
				Page validPageRef = pageManager.getPage(getSpaceKey(), getPageTitle());
				pageId = "" + validPageRef.getId();
				
				Attachment att = attachmentManager.getAttachment(validPageRef,
						getDigName() + ".edl");
				
				// The URL the view links to is the context path followed by the attachment's
				// download path.
				attachedXMLDiagPath = baseURL + att.getDownloadPath();
			}

		} catch (Exception e) {
			// a missing page or attachment leaves the paths as they were
		}

		// Always "success", whether a branch ran, failed partway or was skipped.
		return "success";
	}

	public void setAttachmentManager(AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	public void setLanguageManager(LanguageManager languageManager) {
		this.languageManager = languageManager;
	}

	public PageManager getPageManager() {
		return pageManager;
	}

	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	public AttachmentManager getAttachmentManager() {
		return attachmentManager;
	}

	public SettingsManager getSettingsManager() {
		return settingsManager;
	}

	public void setAttachedXMLDiagPath(String path) {
		attachedXMLDiagPath = path;
	}

	public String getAttachedXMLDiagPath() {
		return attachedXMLDiagPath;
	}

	public String getBaseURL() {
		return baseURL;
	}

	String digName = "", digType = "";

	public void setDigType(String digType) {
		this.digType = digType;
	}

	public String getDigType() {
		return (null == digType ? "null" : digType);
	}

	public void setDigName(String digName) {
		this.digName = digName;
	}

	public String getDigName() {
		// A null name yields "null", so the lookup then asks for "null.edl".
		return (null == digName ? "null" : digName);
	}

}
