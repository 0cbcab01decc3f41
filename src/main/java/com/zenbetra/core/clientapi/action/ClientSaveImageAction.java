package com.zenbetra.core.clientapi.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.importexport.resource.ExportDownloadResourceManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.rpc.RemoteException;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.webwork.ServletActionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClientSaveImageAction extends ConfluenceActionSupport {
	
	protected String imageData;  // Base64 encoded PNG image
	protected String digName;   // Title of Digram	
	protected String spaceKey;  // SpaceKey
	protected String pageTitle;   // Page Title

	private SpaceManager spaceManager;
	protected PageManager pageManager = null;
	protected PermissionManager permissionManager = null;	
	protected AttachmentManager attachmentManager = null;
	protected SettingsManager settingsManager = null;
	protected LanguageManager languageManager = null;
	private ExportDownloadResourceManager exportDownloadResourceManager;	
    StringBuffer buff = new StringBuffer();
	private static final String REPLACE = "replace";
	private static final String NEW = "new";
	Page page = null;
	String test = " Default ";

	private static final Logger log = Logger.getLogger(ClientSaveImageAction.class);

	/**
    * Set diagram name of client.
    * 
    * 
    * @param digName
    *            diagram name.
    */
	public void setDigName(String digName) 
	{
		this.digName = digName;
	}

/**
    * Get diagram name of client.
    * 
    * 
    * @return digName diagram name.
    */
	public String getDigName() 
	{
		return digName;
	}

	/**
     * Set Base64 encoded image data of digram.
     * 
     * 
     * @param imgData
     *            Base64 encoded png image.
     */
	public void setImageData(String imgData) 
	{
		this.imageData = imgData;
	}
	
    /**
     * get image data of digram.
     * 
     * @return Base64 encoded PNG Image
     */
	public String getImageData() 
	{	
		return (null == imageData ? "No XML Getting" : imageData);		
	}
	

/**
    * Set spacekey of client.
    * 
    * 
    * @param spaceKey
    *            spacekey.
    */
	public void setSpaceKey(String spaceKey) 
	{
		this.spaceKey = spaceKey;
	}
/**
    * Get spaceKey of client.
    * 
    * 
    * @return spaceKey get spaceKey.
    */
	public String getSpaceKey() 
	{
		return (null == spaceKey ? null : spaceKey);
	}

/**
    * Set pageTitle     from  client .
    * 
    * 
    * @param pageTitle
    *            page title to bes set.
    */
	public void setPageTitle(String pageTitle) 
	{
		this.pageTitle = pageTitle;
	}
	
/**
    * get page title of client.
    * 
    * 
    * @return pageTitle get page title.
    */
	public String getPageTitle() 
	{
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
	 * Saves the diagram image as an attachment of the page.
	 * 
	 * 
	 * @return status
	 */
	public String execute() 
	{
		int size = 0;
		try 
		{
			ServletActionContext.getRequest();
			final HttpServletResponse response = ServletActionContext.getResponse();
		
			response.setHeader("Cache-Control", "cache, must-revalidate");
			response.setHeader("Pragma", "public");
			response.setContentType("text/xml");
			size = attachImage();
		}
		catch( Exception e )
		{
			test = "Error:- "+e.toString()+" My size is "+size;
		}
	
		return "success";
	}

/**
    * Attach current diagram image to Wiki Page. 
    * @return 1
    * @throws ParseException
    * @throws MacroException
    */
	
	protected int attachImage() throws ParseException,MacroException 
	{
		ByteArrayOutputStream output = null;
			
		final String MIMEType = "image/png";
		final String attachmentVersion = "NEW";
		final String attachmentComment = "";

		String fileName = getDigName() + ".png";
		String pgTitle =  getPageTitle();
		String spKey =  getSpaceKey();

		page = pageManager.getPage(spKey, pgTitle);

        if (!permissionManager.hasCreatePermission(
             AuthenticatedUserThreadLocal.getUser(), page, Attachment.class))
        {
           test = "Permission Error:- Donot have Permission to Save Diagram";
           return 1;
        }

		Attachment previousVersion = attachmentManager.getAttachment(page, fileName);

		try 
		{
	
			Attachment newVersion = null;
			
			output = new ByteArrayOutputStream();
			output.write( Base64.decodeBase64 (getImageData().getBytes( "UTF-8" )));	
		
			ByteArrayInputStream inputStream = new ByteArrayInputStream( output.toByteArray() );
	
			previousVersion = attachmentManager.getAttachment(page, fileName);
			if ((previousVersion != null)
					&& REPLACE.equalsIgnoreCase(attachmentVersion)) 
			{
				
				 log.warn("DELETE attachment (with all version): " +previousVersion);
				
				attachmentManager.removeAttachmentFromServer(previousVersion);
				previousVersion = null;
			}
	
			if (previousVersion != null) 
			{
				try 
				{
					newVersion = previousVersion;
					previousVersion = (Attachment) previousVersion.clone();
				} catch (CloneNotSupportedException cnse) {
					throw new RemoteException( cnse);
				}
			} 
			else 
			{
				newVersion = new Attachment();	
				page.addAttachment( newVersion );
			}
	
			// length of the decoded image data
			int size = output.size() ;
	
			newVersion.setContent( page );
			newVersion.setContentType( MIMEType );
			newVersion.setComment( attachmentComment );
			newVersion.setFileName( fileName );
			newVersion.setFileSize( size );
			
			test = "success ";
	
			attachmentManager.saveAttachment( newVersion, previousVersion,inputStream );
		} 
		catch (IOException ex) 
		{
			test = "IOException "+ex.toString();
			log.error(ex.toString());
		}
		catch (RemoteException ex) 
		{
			test = "RemoteException "+ex.toString();
			log.error(ex.toString());
		}
	
		return 1;
	}
/**
    * get string parameter .
    * @param parameters
    * @param param
    * @param def
    * @return
    */
	@SuppressWarnings("unchecked")
	protected String getStringParameter(Map parameters, String param, String def) 
	{
		String result = def;
		if (!StringUtils.isEmpty((String) parameters.get(param))) 
		{
			result = (String) parameters.get(param);
		}

		return result;
	}

/**
    * Set attachment manager .
    * 
    * @param attachmentManager
    */    
	public void setAttachmentManager(AttachmentManager attachmentManager) 	
	{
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
	public void setSpaceManager(SpaceManager spaceManager) 
	{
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
