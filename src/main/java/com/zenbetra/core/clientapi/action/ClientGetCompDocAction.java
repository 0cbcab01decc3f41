/*
 * A Confluence web action that loads the text of a ".cpd" attachment from a page and exposes it to
 * the view as compDocXML. Before execute runs, WebWork fills the request fields through the
 * setters, and the managers are injected through their own setters. Execute finds the page by
 * space key and title, checks VIEW permission, sets XML response headers, and reads the attachment
 * as UTF-8 text. If permission is missing, or the attachment is missing or unreadable, the stored
 * text is empty, and execute still returns SUCCESS.
 */
package com.zenbetra.core.clientapi.action;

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
import com.opensymphony.webwork.ServletActionContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClientGetCompDocAction extends ConfluenceActionSupport {

    /**
     * These request values arrive through the setters below; execute reads only spaceKey,
     * pageTitle and digName.
     */
    protected String	imageData;
	protected String 	spaceKey;
	protected String	pageTitle;
	protected String	pageId;
	protected String	digName;



	private SpaceManager spaceManager;
   
	/**
	 * Execute dereferences pageManager, permissionManager and attachmentManager, so all three must
	 * be injected before it runs.
	 */
	protected PageManager 									pageManager=null;
    protected PermissionManager 							permissionManager=null;
    protected AttachmentManager 							attachmentManager=null;
    protected SettingsManager 								settingsManager=null;
    protected LanguageManager 								languageManager=null;
    private ExportDownloadResourceManager 					exportDownloadResourceManager;
	StringBuffer 											buff 				=new StringBuffer();
    private static final String REPLACE = "replace";
    private static final String NEW = "new";
    
    Page page = null;
    
    String test = " Default ";
    /**
     * Starts as an empty string, and execute overwrites it on every path that reaches a return.
     */
    String compDocXML = "";
    private static final Logger log = Logger.getLogger(ClientGetCompDocAction.class);

    /**
     * Sets the Diagram Name
     * 
     * @param digName
     */
    public void setDigName(String digName) {
        this.digName = digName;
    }

    /**
     * Gets the Diagram Name
     * 
     * @return
     */
    public String getDigName() {
        return this.digName;
    }
    
    /**
     * Sets the imageData
     * 
     * @param imgData
     */
    public void setImageData(String imgData) {
        imageData = imgData;
    }
    
    /**
     * Gets the imageData
     * 
     * @return
     */
    public String getImageData() {
        // A null imageData is reported to the view as placeholder text, not as null.
        return (null == imageData) ?  "No XML Getting" : imageData;
    }
    
    /**
     * Sets the spaceKey
     * 
     * @param spaceKey
     */
    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    /**
     * Gets the space key
     * 
     * @return
     */
    public String getSpaceKey() {
        return (null == this.spaceKey) ? null : this.spaceKey;
    }

    /**
     * Sets the page id
     * 
     * @param pageId
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * Gets the page id
     * 
     * @return
     */
    public String getPageId() {
        return this.pageId;
    }

    /**
     * Sets the page title
     * 
     * @param pageTitle
     */
    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    /**
     * Gets the Page Title
     * 
     * @return
     */
    public String getPageTitle() {
        return (null == this.pageTitle) ? null : this.pageTitle;
    }
    
    public void setTest(String test) {
        this.test = test;
    }


    public String getTest() {
        return (null == this.test) ? "No data" : this.test;
    }
    
    public void setCompDocXML(String compDocXML){
        this.compDocXML=compDocXML;
    }
    public String getCompDocXML(){
        // The empty-document fallback appears only when setCompDocXML was given null, because the
        // field starts as "" and execute always stores a non-null string.
        return (null == compDocXML) ?  "<compDoc></compDoc>" : compDocXML;
    }
    
    public void setPage(Page page) {
        this.page = page;
    }
    
    public Page getPage() {
        return (null == this.page) ? null : this.page;
    }
	
    
    /**
     * Each run replaces compDocXML: with the attachment text on success, or with "" when
     * permission is denied or the read fails.
     */
    public String execute(){
		
		
		Attachment 		att				= null;
		String 			pgTitle			= getPageTitle();
		String 			spKey			= getSpaceKey();
		String 			digXMLString	= "";
		
		// The page is looked up by space key plus title, so pageId plays no part in the lookup.
		page = pageManager.getPage(spKey, pgTitle);
		if(!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page)) {
			// Storing "" here means a caller without view rights gets the same empty body as a
			// caller whose attachment is missing.
			this.compDocXML = digXMLString;
			return SUCCESS;
		}
		
		
		
		try{
			ServletActionContext.getRequest();
			// Any failure while setting these headers is swallowed, so the attachment read below
			// still runs without a servlet response.
			HttpServletResponse response = ServletActionContext.getResponse();
			response.setHeader("Cache-Control", "cache, must-revalidate");
			response.setHeader("Pragma", "public");
			response.setContentType("text/xml");
	
		}catch(Exception e){}
		try{
    		// The attachment name is digName plus ".cpd"; for example, digName "flow" gives
    		// "flow.cpd". A missing attachment leaves att null, and the resulting exception is
    		// caught, so digXMLString stays "".
    		att = attachmentManager.getAttachment(page, this.getDigName()+".cpd");
			InputStream 		digXMLStream 	= att.getContentsAsStream();
			digXMLString = convertStreamToString(digXMLStream);
    	}catch(Exception e){}
			  
		  

		  this.compDocXML =  digXMLString;
		  
	    return SUCCESS;
    }
    
    /**
     * Decodes the stream as UTF-8 line by line and appends "\n" after each line. For example,
     * "a\r\nb" becomes "a\nb\n", with a trailing newline added even if the input had none. A null
     * stream gives "". The stream is closed in the finally block even when reading throws, and the
     * IOException then propagates.
     */
    public String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}
    
    /**
     * Checks whether the diagram has a PNG image attached to the page.
     */
    private boolean isValidDiagramXML(String digName,Page page)
    {
        // A page counts as having a diagram image only when it has an attachment named digName
        // plus ".png".
        String digImageName = digName + ".png";
        Attachment attachment = attachmentManager.getAttachment(page, digImageName);
        if ( null != attachment )
        {
            return true;
        }
        return false;
        
    }
    
    /**
     * Returns the parameter's value unless it is absent or empty, in which case def is returned.
     * For example, {"a": ""} with param "a" and def "x" returns "x".
     */
    protected String getStringParameter(Map parameters, String param, String def)
    {
        String result = def;
        // The value is cast to String, so a non-String entry, such as the String[] arrays that
        // servlet parameter maps hold, throws ClassCastException.
        if (!(StringUtils.isEmpty((String)parameters.get(param)))) result = (String)parameters.get(param);
        return result;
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
    
    public SpaceManager getSpaceManager(){
    	return this.spaceManager;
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
        return this.pageManager;
    }
    
    public PermissionManager getPermissionManager() {
        return this.permissionManager;
    }

    public AttachmentManager getAttachmentManager() {
        return this.attachmentManager;
    }

    public SettingsManager getSettingsManager() {
        return this.settingsManager;
    }


}
