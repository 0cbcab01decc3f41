package com.zenbetra.core.clientapi.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.importexport.resource.ExportDownloadResourceManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.persistence.dao.SessionDraftDao;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;

import java.text.ParseException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClientSaveCopiedDiagramAction extends ConfluenceActionSupport
{
	protected String copiedDigXML;  // XML of copied digram
	protected String spaceKey;  // SpaceKey
	protected String pageTitle;   // Page Title
	protected String digName;   // Title of Digram	

	private SpaceManager spaceManager;
	protected PageManager pageManager = null;
	protected PermissionManager permissionManager = null;	
	protected AttachmentManager attachmentManager = null;
	protected SessionDraftDao confSession = null;
	protected SettingsManager settingsManager = null;
	protected LanguageManager languageManager = null;
	private ExportDownloadResourceManager exportDownloadResourceManager;	
    StringBuffer buff = new StringBuffer();
	private static final String REPLACE = "replace";
	private static final String NEW = "new";
	Page page = null;
	String test = " Default ";

	private static final Logger log = Logger.getLogger(ClientSaveCopiedDiagramAction.class);

	
/**
    * Set diagram name of client.
    * 
    * 
    * @param digName
    *            diagram name.
    */
	public void setDigName(String digName) {
		this.digName = digName;
	}
/**
    * Get diagram name of client.
    * 
    * 
    * @return digName diagram name.
    */
	public String getDigName() {
		return digName;
	}

    /**
    * Set copied xml content of digram.
    * 
    * 
    * @param copiedDigXML
    *           copied diagram xml
    */
	public void setCopiedDigXML(String copiedDigXML) 
	{
		this.copiedDigXML = copiedDigXML;
	}
    /**
    * get xml of copied digram.
    * 
    * @return xml of  copied digram
    */
	public String getCopiedDigXML() 
	{		
		User user = AuthenticatedUserThreadLocal.getUser();
		String email = user.getEmail();
		String fullName = user.getFullName();
		String name = user.getName();
		
		String tmpDigXML = (null == copiedDigXML ? "No XML Present" : copiedDigXML );	
		String plugin = ""+tmpDigXML;
		
		return plugin;		
	}
	

/**
    * Set spacekey of client.
    * 
    * 
    * @param spaceKey
    *            spacekey.
    */
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
/**
    * Get spaceKey of client.
    * 
    * 
    * @return spaceKey get spaceKey.
    */
	public String getSpaceKey() {
		return (null == spaceKey ? null : spaceKey);
	}

/**
    * Set pageTitle     from  client .
    * 
    * 
    * @param pageTitle
    *            page title to bes set.
    */
	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}
	
/**
    * get page title of client.
    * 
    * 
    * @return pageTitle get page title.
    */
	public String getPageTitle() {
		return (null == pageTitle ? null : pageTitle);
	}

/**
    * set test data.
    * 
    * 
    * @param test
    *set test
    */
	public void setTest(String test) {
		this.test = test;
	}
/**
    * get test data.
    * 
    * 
    * @return test get test.
    */

	public String getTest() {
		return (null == test ? "No data" : test);
	}
/**
    * set  page for saving attachment.
    * 
    * 
    * @param page
    *		pages to be set
    */
	public void setPage(Page page) {
		this.page = page;
	}
	
/**
    * get page of saving attachment.
    * 
    * 
    * @return page return page to save.
    */
	public Page getPage() {
		return (null == page ? null : page);
	}
	/**
	 * Stores the copied diagram XML in the user's session.
	 * 
	 * 
	 * @return status
	 */
	public String execute() {
		
		try 
		{
		
			final HttpServletRequest request = ServletActionContext.getRequest();
			final HttpServletResponse response = ServletActionContext.getResponse();
		
			response.setHeader("Cache-Control", "cache, must-revalidate");
			response.setHeader("Pragma", "public");
			response.setContentType("text/xml");
			
			attachCopyDiagramXML( request ,response );
		}
		catch( Exception e )
		{
			test = "Error:- "+e.toString();
		}
		
		return "success";
	}
	
	
/**
    * Put the copied diagram XML into the session. 
    * @param request
    * @param response
    * @throws ParseException
    * @throws MacroException
    */

	protected void attachCopyDiagramXML(HttpServletRequest request, HttpServletResponse response) throws ParseException, MacroException 
	{
	      HttpSession session = request.getSession(true);
	      session.putValue("copiedData",""+getCopiedDigXML());      
	     
	}
/**
    * get string parameter .
    * @param parameters
    * @param param
    * @param def
    * @return
    */
	@SuppressWarnings("unchecked")
	protected String getStringParameter(Map parameters, String param, String def) {
		String result = def;
		if (!StringUtils.isEmpty((String) parameters.get(param))) {
			result = (String) parameters.get(param);
		}

		return result;
	}

/**
    * Set attachment manager .
    * 
    * @param attachmentManager
    */    
	public void setAttachmentManager(AttachmentManager attachmentManager) 	{
		this.attachmentManager = attachmentManager;
	}

/**
    * Set pagemanager .
    * 
    * @param pageManager
    */
	public void setPageManager(PageManager pageManager) 
	{
		this.pageManager = pageManager;
	}

/**
    * Set spacemanager.
    * 
    * @param spaceManager
    */
	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}
/**
	 * 
	 * @param permissionManager
	 */
	public void setPermissionManager(PermissionManager permissionManager) 
	{
		this.permissionManager = permissionManager;
	}

	public void setSettingsManager(SettingsManager settingsManager) 
	{
		this.settingsManager = settingsManager;
	}

	public void setLanguageManager(LanguageManager languageManager) 
	{
		this.languageManager = languageManager;
	}

/**
    * Get page manager  .
    * 
    * 
    * @return pageManager
    */

	public PageManager getPageManager() 
	{
		return pageManager;
	}
/**
    * get permission manager .
    * 
    * 
    * @return permissionManager
    */

	public PermissionManager getPermissionManager() 
	{
		return permissionManager;
	}
	
/**
    * get attachment manager.
    * 
    * 
    * @return attachmentManager
    */
	
	public AttachmentManager getAttachmentManager() 
	{
		return attachmentManager;
	}
/**
    * get settings  manager  .
    * 
    * 
    * @return settingsManager
    */
	public SettingsManager getSettingsManager() 
	{
		return settingsManager;
	}
	
	
	
}
