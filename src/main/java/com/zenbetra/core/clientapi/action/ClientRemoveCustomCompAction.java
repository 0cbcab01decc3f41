/*
 * Deletes a named attachment from a page found by space key and title, after checking that the
 * current user may remove that attachment. The outcome is left as a message in test: a permission
 * error, a confirmation naming the component, or the text of an exception from the removal step.
 * execute returns success in each of these cases.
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

import org.apache.log4j.Logger;

/*
 * Client API: Removes a custom component attachment from the given page
 * Accepts: Component attachment name, Space Key and Page Title
 * 
 */

public class ClientRemoveCustomCompAction extends ConfluenceActionSupport {
	
	protected String compAttachName;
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
	Page page = null;
	
	String test = " Default ";
	
	private static final Logger log = Logger.getLogger(ClientRemoveCustomCompAction.class);
	
	public void  setCompAttachName(String name){
		this.compAttachName = name;
	}
	
	public String getCompAttachName(){
		// The fallback text applies only to this getter; execute passes the raw field to the
		// attachment lookup.
		return null == compAttachName ? "Error In Removing" : compAttachName;	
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
	
	
	public String execute() {
		
			String pgTitle = getPageTitle();
			String spKey = getSpaceKey();
			// The page and attachment lookups run outside the try, so an exception from them is
			// not turned into a message and reaches the caller instead.
			page = pageManager.getPage(spKey, pgTitle);
			Attachment previousVersion = attachmentManager.getAttachment(this.page, compAttachName);
			
			// The REMOVE permission is checked on the attachment itself rather than on the page,
			// and only when the attachment exists.
			try{

				//delete the attachment if it exists
				if ((previousVersion != null) ) {
					// Check Permission for Current user
					if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.REMOVE, previousVersion)) {
						test = "Permission Error:- Donot have Permission to Remove Component";
						return "success";
					}
					log.warn("DELETE attachment: ");
					attachmentManager.removeAttachmentFromServer(previousVersion);
					previousVersion = null;
				}
				
				// Set whether or not an attachment was found, so a name that matches nothing
				// reports the same confirmation as a real removal; for compAttachName diagram1 the
				// text is remove Component diagram1.
				test = "remove Component " + compAttachName ;
		
			
			}
			catch(Exception e){
				// Only exceptions from the removal step reach this catch, and their text replaces
				// any earlier message.
				test = "Error:- "+ e.toString();
			}

		return "success";
	}
	
	 
    /**
     * execute dereferences pageManager, permissionManager and attachmentManager, so these must be
     * set before it runs.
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
