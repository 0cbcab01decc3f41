/*
 * A Confluence web action stores client-supplied XML as an attachment named "<cname>.edl" on a
 * page found by space key and title. The framework first fills the request fields through the
 * setters, and then calls execute. execute sets XML response headers and hands off to createPage.
 * createPage checks the user's right to add attachments to the page, then either reports the page
 * id or calls attachDiagramXML. No value is returned to the caller: every outcome is written into
 * isDigPrest as a small XML status or "Error:-" text, while execute returns "success".
 */
package com.zenbetra.core.clientapi.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.importexport.resource.ExportDownloadResourceManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClientAddCustomComponentAction extends ConfluenceActionSupport {

	/**
	 * Raw XML to store. getDigXML replaces null with the text "No XML Present", which createPage
	 * reads as "no content supplied".
	 */
	protected String digXML;	
	protected String cname;
	protected String cdesc;
	protected String spaceKey;
	protected String pageTitle;
	protected String digName;
		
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
    
    Page page=null; 
    String test = " Default ";
    /**
     * Outcome string for the request, read back through getIsDigPrest. When no page matches,
     * createPage never writes it, so it keeps its prior value (empty unless a request set it).
     */
    String isDigPrest="";

    private static final Logger log = Logger.getLogger(ClientAddCustomComponentAction.class);
    
    public void setDigName(String digName) {
    	this.digName = digName;
    }

    public String getDigName() {
    	return this.digName;
    }
    
    public void setIsDigPrest(String isDigPrest) {
    	this.isDigPrest = isDigPrest;
    }

    public String getIsDigPrest() {
    	return this.isDigPrest;
    }
    
    public void setCname(String cname) {
    	this.cname = cname;
    }

    public String getCname() {
    	return this.cname;
    }
    
    public void setCdesc(String desc) {
    	this.cdesc = desc;
    }

    public String getCdesc() {
    	return this.cdesc;
    }
    
    public void setDigXML(String digXML) {
    	this.digXML = digXML;
    }

    /**
     * Returns digXML or the "No XML Present" marker. It reads the current user's details before
     * doing so, so it depends on a logged-in user.
     */
    public String getDigXML() {   
      	User user =	AuthenticatedUserThreadLocal.getUser();
      	String emailAddr = user.getEmail();
      	String logName = user.getFullName();
      	String userName = user.getName();      	
      	// A request that posts the literal text "No XML Present" is handled the same way as a
      	// missing body.
      	String tmpDigXML = null==digXML?"No XML Present":digXML;      	
    	return tmpDigXML;
    }
    
    public void setSpaceKey(String spaceKey) {
    	this.spaceKey = spaceKey;
    }

    public String getSpaceKey() {
    	return null == this.spaceKey ? null:this.spaceKey;
    }
    
    public void setPageTitle(String pageTitle) {
    	this.pageTitle = pageTitle;
    }

    public String getPageTitle() {
    	return null == this.pageTitle?null:this.pageTitle;
    }
    
    public void setTest(String test) {
    	this.test = test;
    }

    public String getTest() {
    	return null == this.test?"No data":this.test;
    }
    
    public void setPage(Page page) {
    	this.page = page;
    }

    public Page getPage() {
    	return null == this.page?null:this.page;
    }
    
    /**
     * Always returns "success", so callers must read isDigPrest to learn what happened.
     */
    public String execute()
    {
  	try{

    		HttpServletRequest request = ServletActionContext.getRequest();
            HttpServletResponse response = ServletActionContext.getResponse();
            response.setHeader("Cache-Control", "cache, must-revalidate");
            response.setHeader("Pragma", "public");
            response.setContentType("text/xml");

    		// createPage catches its own exceptions. The catch below therefore covers only
    		// fetching the servlet objects and setting the headers, and it reports that case as
    		// comp_name "no".
    		createPage(getSpaceKey(),getPageTitle() );
    	
    	} catch(Exception e){
    		isDigPrest="<status><comp_name>no</comp_name></status>";
    	}
    	return "success";
    }

    
    /**
     * Does nothing when no page has this title in the space. The permission check asks whether the
     * current user may create Attachment content on that page.
     */
    public void createPage(String spaceKey, String title){
        try {
        		Space s = spaceManager.getSpace(spaceKey);
        		Page page = pageManager.getPage(spaceKey, title );
        		
        		if(null != page){
            	if (!permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.getUser(), page, Attachment.class)) {
            		isDigPrest = "Permission Error:- Donot have Permission to Add Component";
            		return;
            	}
            	String pgId = ""+page.getId();
            	String digXML = ""+this.getDigXML();
                
            	if("No XML Present".equals(digXML)){
                    // With no XML, only the page id is echoed; for example, id 12345 gives
                    // "<status><createdPageId>12345</createdPageId></status>".
                    isDigPrest = "<status><createdPageId>" + pgId + "</createdPageId></status>";
            	}
            	else{
                    attachDiagramXML(page, this.getCname(),digXML);
            	}
            }
        } catch(Exception e) {
        	// Any failure in lookup or saving becomes "Error:- " followed by the exception's
        	// toString().
        	isDigPrest = "Error:- " + e.toString();
    	}
    }
    		
    /**
     * The file name is cname plus ".edl", so "Pump" becomes "Pump.edl" and a null cname becomes
     * "null.edl". An attachment is written only if no attachment of that name already exists on
     * the page.
     */
    protected void attachDiagramXML(Page page, String cname, String digXML) throws ParseException, MacroException
    {
		String fileName = cname + ".edl";
        	String attachmentVersion = "NEW";
        	String attachmentComment = "";
		
		final InputStream inputStream; 

		Attachment previousVersion = attachmentManager.getAttachment(page, fileName);

 		// The name is taken, so nothing is saved and the reply reports comp_name "yes".
 		if (null != previousVersion) {
             isDigPrest = "<status><comp_name>yes</comp_name></status>";
			
		} else {
      		try{
				// The XML is encoded as UTF-8 twice: once for the stream handed to saveAttachment,
				// and once to count bytes. The size is therefore in bytes, so "é" counts as 2.
				inputStream = new ByteArrayInputStream(digXML.getBytes("UTF-8"));
                        	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    		outputStream.write(digXML.getBytes("UTF-8") );
                    		int size = outputStream.size();
                    
                    		Attachment newVersion = new Attachment();
    				// The page and the attachment are linked in both directions before saving.
    				page.addAttachment(newVersion);
   				newVersion.setContent(page);
                        newVersion.setContentType("text/xml");

                        newVersion.setComment(attachmentComment);
                        newVersion.setFileName(fileName);
                        newVersion.setFileSize(size);
                        // previousVersion is null on this branch, so the attachment is saved as a
                        // first version.
                        attachmentManager.saveAttachment(newVersion, previousVersion, inputStream);
                        isDigPrest="<status><comp_name>no</comp_name></status>";
	     	}catch (Exception e) {
	     		isDigPrest = "Error:- " + e.toString();
      		}
				
		}
	}
    
    /**
     * Returns parameters[param] when it is a non-empty String, otherwise def. A non-String value
     * makes the cast throw ClassCastException.
     */
    protected String getStringParameter(Map parameters, String param, String def)
    {
        String result = def;
        if (!StringUtils.isEmpty((String) parameters.get(param))) {
            result = (String) parameters.get(param);
        }

        return result;
    }
    
    /**
     * @param permissionManager The permissionManager to set.
     */
    public void setPermissionManager(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }

    /**
     * @return Returns the attachmentManager.
     */
    public AttachmentManager getAttachmentManager()
    {
        return attachmentManager;
    }

    /**
     * @param attachmentManager The attachmentManager to set.
     */
    public void setAttachmentManager(AttachmentManager attachmentManager)
    {
        this.attachmentManager = attachmentManager;
    }

    /**
     * @return Returns the pageManager.
     */
    public PageManager getPageManager()
    {
        return pageManager;
    }

    /**
     * @param pageManager The pageManager to set.
     */
    public void setPageManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
    }
    
    public void setSpaceManager(SpaceManager spaceManager)
    {
        this.spaceManager = spaceManager;
    }
     

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }
    
    
    public void setSettingsManager(SettingsManager settingsManager)
    {
        this.settingsManager = settingsManager;
    }
    
    
    public void setLanguageManager(LanguageManager languageManager)
    {
        this.languageManager = languageManager;
    }
    
}
