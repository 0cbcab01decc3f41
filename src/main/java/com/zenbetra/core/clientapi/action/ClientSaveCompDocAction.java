/*
 * Saves caller-supplied XML as a .cpd attachment on a page chosen by space key and title, adding a
 * new version when an attachment of that name already exists. execute delegates to
 * attachDiagramXML, which looks up the page, requires create-attachment permission, and encodes
 * the XML as UTF-8. It then hands the bytes to the attachment manager together with any previous
 * version. Progress and failures accumulate as text in test, and execute returns success whatever
 * happened. getDiagramXML and convertStreamToString read a .edl attachment back into a string.
 */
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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
 * Client API: Saves the component document XML as an attachment on the given page
 * Accepts: Document XML contents, Space Key, Page Title and Document Name
 * 
 */

public class ClientSaveCompDocAction extends ConfluenceActionSupport {
	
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
	
	private static final Logger log = Logger.getLogger(ClientSaveCompDocAction.class);
	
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
		String generatedXML = "";
        
		try {
			
		
			// A null digXML is saved as this fixed placeholder text.
			String compDocXML = null == digXML ? "No CompDoc Present" : digXML;
			 generatedXML = compDocXML;
				// Every call appends the XML to test, so test grows with each call.
				// attachDiagramXML calls this once, so a successful save leaves test as " Default
				// " followed by the XML and then "success ".
				test = test + "" + generatedXML;
		}
		catch(Exception e){
			System.out.println("We will log here");
		}

	
		
		return generatedXML;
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
		
			try{
				// Catches any exception the save throws beyond the ones attachDiagramXML handles
				// itself and records its text in test.
				attachDiagramXML();
			}
			catch(Exception e){
				test = "Error:- "+ e.toString();
			}

		return "success";
	}
	
	
	protected void attachDiagramXML() throws ParseException, MacroException {
	        // detect attachment version
	        String attachmentVersion = "NEW";
	        String attachmentComment = "";
	        // digName is appended without a check, so a null name gives the file name null.cpd.
	        String fileName = getDigName()+".cpd";
		Attachment newVersion;
		String pgTitle = getPageTitle();
		String spKey = getSpaceKey();
					
		
		// Get page reference for attachment
		page = pageManager.getPage( spKey,pgTitle);
		
        
        // Check Permission for Current user
		if(!permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.getUser(), page, Attachment.class)) {
		    // If logged in is not authorized to Access Attachment(s) of given Components then warn User
		   	test = "Permission Error:- Donot have Permission to Save Diagram";
		   	// Returns before the attachment lookup and leaves the permission message in test;
		   	// execute still reports success.
		   	return;
		}
    
		// try to read attachment for given page and filename
        Attachment previousVersion = attachmentManager.getAttachment(this.page, fileName);

		try {
			// Create the attachment contents from the document XML
			newVersion = null;
			// Encodes as UTF-8; an unsupported-encoding failure is an IOException and lands in the
			// catch below.
			byte[] compDoc = getDigXML().getBytes("UTF-8");
			InputStream inputStream = new ByteArrayInputStream(compDoc);			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			stream.write(compDoc);
			// size counts bytes, not characters: the text é alone gives a size of 2.
			int size = stream.size();
			previousVersion = attachmentManager.getAttachment(this.page, fileName);

			//delete previous versions of attachment if needed
			if ((previousVersion != null) && REPLACE.equalsIgnoreCase(attachmentVersion)) {
				// All versions are deleted only when attachmentVersion matches REPLACE, ignoring
				// case; otherwise an existing attachment is kept and versioned below.
				log.warn("DELETE attachment (with all version): " + previousVersion);
				attachmentManager.removeAttachmentFromServer(previousVersion);
				previousVersion = null;
			}

			if (previousVersion != null) {
			    // If attachment exists then we will increase version of attachment
				try {
					newVersion = previousVersion;
					// The existing attachment object becomes the one updated below, while this
					// clone keeps its old field values and is passed to saveAttachment as the
					// previous version. A clone failure is wrapped in RemoteException and caught
					// at the end of this method.
					previousVersion = (Attachment) previousVersion.clone();
				} 
				catch (CloneNotSupportedException cnse) {
					throw new RemoteException(cnse);
				}
			} 
			else {
			    // In case of no prior attachment then we will create an entry
				// For attachment
				newVersion = new Attachment();
				// A first save creates the attachment and links it to the page before its fields
				// are set.
				page.addAttachment(newVersion);
			}

			// These fields are set the same way on both paths, overwriting the name, size and type
			// carried over from an existing attachment.
			newVersion.setContent(page);
			newVersion.setContentType("text/xml");
			newVersion.setComment(attachmentComment);
		    newVersion.setFileName(fileName);
		    newVersion.setFileSize( size);
		    test = test+  "success ";
		    // The content comes from inputStream over the same UTF-8 bytes whose count was
		    // recorded as the file size.
		    attachmentManager.saveAttachment(newVersion, previousVersion, inputStream);
        } 
		catch (IOException exception) {
			// IO and remote failures are logged and recorded in test; other exceptions leave this
			// method and are caught in execute.
			test = "IOException "+  exception.toString();
		    log.error(exception.toString());
		} 
		catch (RemoteException exception) {
			test = "RemoteException "+  exception.toString();
		    log.error(exception.toString());
		}
	}

	
	
	 /**
	  * Reads the page's digName.edl attachment as UTF-8 text and reassigns the shared page field
	  * along the way. Any failure, including an absent attachment, is swallowed and gives an empty
	  * string.
	  */
	 protected String getDiagramXML() throws ParseException, MacroException {
		 
		 String pgTitle = getPageTitle();
			String spKey = getSpaceKey();
			String digXMLString="";
			// Get page reference for attachment
			page = pageManager.getPage( spKey,pgTitle);
			
			
			try{
	  		 
	  		 Attachment att = attachmentManager.getAttachment(page,  getDigName() + ".edl");

							InputStream digXMLStream = att.getContentsAsStream();
							digXMLString = convertStreamToString(digXMLStream);
			}
			catch(Exception e){
				
			}
	  
			return digXMLString;

	}
	
	
	/**
	 * Joins the UTF-8 lines with a newline after each one, so a final newline is always added. A
	 * null stream gives an empty string, and the stream is closed even when reading fails.
	 */
	public String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
		    StringBuilder sb = new StringBuilder();

		    try {
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		        String line;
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
	  * Returns the map value for param when it is neither null nor empty, otherwise def.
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
     * attachDiagramXML dereferences pageManager, permissionManager and attachmentManager, so those
     * must be set before execute runs.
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
