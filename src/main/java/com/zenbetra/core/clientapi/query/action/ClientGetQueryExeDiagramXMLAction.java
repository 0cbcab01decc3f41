/*
 * Serves a stored diagram query as XML to a client. execute marks the response as cacheable
 * text/xml, then getDiagramXML finds the page named by spaceKey and pageTitle, checks that the
 * current user may view it, and reads the attachment named digName plus ".qry" through
 * convertStreamToString. The text lands in digXML for the view, while an exception thrown out of
 * that path is recorded in test instead. The page, permission and attachment managers must be set
 * before execute runs, since getDiagramXML uses them without null checks.
 */
package com.zenbetra.core.clientapi.query.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.importexport.resource.ExportDownloadResourceManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.webwork.ServletActionContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ClientGetQueryExeDiagramXMLAction extends ConfluenceActionSupport
{
    /**
     * Filled only by execute: an empty string means no view permission or an unreadable
     * attachment, whereas null means execute threw before assigning it.
     */
    public String digXML;
	protected String digName;    
	protected String spaceKey;
	protected String pageTitle;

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
    
    /**
     * Set by getDiagramXML as a side effect of the lookup, so getPage returns the looked-up page
     * even when access was refused.
     */
    Page page = null;
    
    /**
     * Keeps " Default " unless execute catches an exception, in which case it holds "Error:- "
     * followed by the exception text.
     */
    String test = " Default ";

    private final static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(ClientGetQueryExeDiagramXMLAction.class);

    
    public void setDigName(String digName) 
    { 
    	this.digName = digName;
    }
	
	public String getDigName()
	{ 
		return this.digName;
	}	
	
	public void setDigXML(String digXML)
	{
		this.digXML = digXML;
	}
	
    public String getDigXML() 
    {
        return null == digXML ? "No XML Getting" : digXML;
    }
	
	public void setSpaceKey(String spaceKey)
	{
		this.spaceKey = spaceKey;
	}
	
	public String getSpaceKey()
	{
		return null == spaceKey ? null : spaceKey;
	}
	
	public void setPageTitle(String pageTitle)
	{
		this.pageTitle = pageTitle;
	}
	
	public String getPageTitle()
	{
		return null == pageTitle ? null : pageTitle;
	}
	
	public void setTest(String test)
	{
		this.test = test;
	}
	
	public String getTest()
	{
		return null == test ? "No data" : test;
	}
	
	public void setPage(Page page)
	{
		this.page = page;
	}
	
	public Page getPage()
	{
		return null == page ? null : page;
	}
    @Override
    public String execute()
    {
    	log.debug("executeting ClientGetQueryExeDiagramXMLAction");

    	
    	try
    	{
    		
    		ServletActionContext.getRequest();
			HttpServletResponse response = ServletActionContext.getResponse();

			response.setHeader("Cache-Control", "cache, must-revalidate");
			response.setHeader("Pragma", "public");
			response.setContentType("text/xml"); 
			
    		 digXML = getDiagramXML();
    	}
    	catch (Exception e)
    	{
		    test = "Error:- " + e.toString();
    	}

    	return "success";
    }
    
    /**
     * Returns the empty string rather than null both when the user lacks VIEW permission and when
     * reading the attachment fails, so the caller cannot tell the two cases apart.
     */
    protected String getDiagramXML() throws ParseException, MacroException
    {
    	
		String pgTitle = getPageTitle();		
		String spKey = getSpaceKey();		
		
		
		String digXMLString = "";
		
		
		page = pageManager.getPage(spKey, pgTitle);
		if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page))
		{
			return digXMLString;
		}
		try
		{
			// With digName "orders" this requests "orders.qry"; a null digName asks for
			// "null.qry".
			Attachment att = attachmentManager.getAttachment(page, getDigName() + ".qry");
			InputStream digXMLStream = att.getContentsAsStream();
			digXMLString = convertStreamToString(digXMLStream);
			
		}
		catch(Exception e)
		{
			
		}
    	return digXMLString;
    	
    
    }
    
    /**
     * Decodes the stream as UTF-8 line by line and appends "\n" after every line, so CRLF endings
     * become LF and a final newline is always added: "a\r\nb" becomes "a\nb\n". The stream is
     * closed even if reading throws, and a null stream yields "".
     */
    public String convertStreamToString(InputStream is) throws IOException
    {
        if (is != null) 
    	{
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((line = reader.readLine()) != null) 
            {
                sb.append(line).append("\n");
            }
            } finally {
                 is.close();
             }
            return sb.toString();
         } 
    	else 
    	{        
     	   return "";
         }
    } 
    
	/**
	 * Falls back to def when the key is missing or maps to an empty string, so {"mode": ""} with
	 * def "new" gives "new"; a non-String value makes the cast throw ClassCastException.
	 */
	protected String getStringParameter(Map parameters, String param, String def)
    {
        String result = def;
        if (!StringUtils.isEmpty((String) parameters.get(param)))
        {
            result = (String)parameters.get(param);
        }
        return result;
    }
	
	public void setAttachmentManager(AttachmentManager attachmentManager)
    {
        this.attachmentManager = attachmentManager;
    }
    
    public void setPageManager(PageManager pageManager) 
    {
        this.pageManager = pageManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) 
    {
        this.spaceManager = spaceManager;
    }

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
    
	public PageManager getPageManager()
    {
        return this.pageManager;
    }    
	
	public PermissionManager getPermissionManager()
    {
        return this.permissionManager;
    } 
    
	public AttachmentManager getAttachmentManager()
    {
        return this.attachmentManager;
    }
	
	public SettingsManager getSettingsManager()
    {
        return this.settingsManager;
    }
	
}
