/*
 * Builds an XML reply that wraps the caller-supplied digXML in a plugin element whose attributes
 * carry the current user's email, full name and user name. execute does no work of its own. The
 * reply comes from getDigXML, which also sets the response content type to text/xml with cache
 * headers each time it is called.
 */
package com.zenbetra.core.clientapi.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.importexport.resource.ExportDownloadResourceManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
 * Client API: Returns the given diagram XML wrapped in a plugin element
 * carrying the current user's details
 * 
 */

public class ClientRemoveDiagramAction extends ConfluenceActionSupport {
	
	/**
	 * Caller-supplied XML, placed unescaped inside the plugin element by getDigXML.
	 */
	protected	String  digXML;
	protected String spaceKey;
	protected String pageTitle;
	protected	String  digName;


	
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
	
	private static final Logger log = Logger.getLogger(ClientRemoveDiagramAction.class);
	
	public void setDigName(String digName) {
		this.digName = digName;
	}
	public String getDigName() {
		return digName;
	}
	
	public void setDigXML(String digXML) {
		this.digXML = digXML;
	}
	public String getDigXML() {
		String cType = "text/xml";
		// The headers are best effort: any exception while reaching the servlet response is
		// swallowed, and the XML is still built and returned.
		try {
	
				ServletActionContext.getRequest();
				HttpServletResponse response = ServletActionContext.getResponse();

			
			 	response.setHeader("Cache-Control", "cache, must-revalidate");
		    	response.setHeader("Pragma", "public");
		
		    	response.setContentType(cType);
				
		}
		catch (Exception e) {
		}
		// The user is dereferenced without a null check, so this getter needs a current
		// authenticated user.
		User me = AuthenticatedUserThreadLocal.getUser();
		String email = me.getEmail();
		String fullName = me.getFullName();
		String userName = me.getName();
		
		// A null digXML becomes a fixed placeholder text. A supplied value is inserted as is, so
		// its markup becomes child content of plugin: fullName A & B with digXML <d/> gives
		// fullName='A &amp; B' and the body <d/>. escapeXml returns null for a null detail, which
		// concatenates as the text null.
		String tmpDigXML =  null == digXML ? "No XML Present" : digXML;
		// User details are escaped so they cannot break out of the attribute values
		String plugin = "<plugin email='" + StringEscapeUtils.escapeXml(email) + "' fullName='" + StringEscapeUtils.escapeXml(fullName) + "' name='" + StringEscapeUtils.escapeXml(userName) + "'>" + tmpDigXML + "</plugin>";
		return plugin;
	}	
	
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
	public String getSpaceKey() {
		return null == spaceKey ? null : spaceKey;
	}
	
	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}
	
	public String getPageTitle() {
    	return null == pageTitle ? null : pageTitle;
	}

	public void setTest(String test) {
		this.test = test;
	}
	public String getTest() {
    	return null == test ? "No data" : test;
	}
	
	public void setPage(Page page) {
		this.page = page;
	}
	public Page getPage() {
    	return null == page ? null : page;
	}
	
	
	/**
	 * Returns success without touching the page or the managers; the XML reply is produced only
	 * when getDigXML is called.
	 */
	public String execute() {
		return "success";
	}
	
	/**
	 * Returns the map value for param when it is neither null nor empty, otherwise def; a
	 * non-String value ends in ClassCastException.
	 */
	protected String getStringParameter(Map parameters,String param, String def) {
		String result = def;

		if (!StringUtils.isEmpty((String)parameters.get(param)))
		{
		    result = ((String) parameters.get(param));
		}

		return result;
	}

	
	
		
	 
    /**
     * Collaborators are supplied through these setters, and the getters below return them as
     * stored.
     */
    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setPageManager( PageManager pageManager ) {
        this.pageManager = pageManager;
    }
    public void setSpaceManager( SpaceManager spaceManager ) {
        this.spaceManager = spaceManager;
    }
	public void setPermissionManager( PermissionManager permissionManager ) {
        this.permissionManager = permissionManager;
    }
    public void setSettingsManager( SettingsManager settingsManager ) {
        this.settingsManager = settingsManager;
    }
    public void setLanguageManager( LanguageManager languageManager ) {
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
    

}
