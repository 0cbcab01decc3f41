/*
 * Streams a PNG image to the HTTP response for a page attachment chosen by space key, page title
 * and attachment name. execute looks up the page and requires view permission on it. It then
 * either copies the named attachment's bytes straight to the response or, when the page has no
 * attachment of that name, writes a placeholder drawn by generateImage. A denied permission or an
 * exception inside the streaming block leaves a message in test, and execute returns success on
 * each of these paths.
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
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.webwork.ServletActionContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
 * Client API: Returns the attachment preview of selected diagram 
 * Returns: Image file .png
 * 
 */

public class ClientPreviewDiagramAction extends ConfluenceActionSupport {
	
	protected String digXML;
	protected String spaceKey;
	protected String pageTitle;
	protected String pageId;
	/**
	 * Name of the page attachment that execute streams; execute reads this field directly rather
	 * than through getCompName.
	 */
	protected	String  compName;

	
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
	
	/**
	 * Status text: it keeps its default after an image is streamed and is replaced by a message
	 * when permission is missing or streaming fails.
	 */
	String test = " Default ";
	
	private static final Logger log = Logger.getLogger(ClientPreviewDiagramAction.class);
	
	public void setCompName(String compName) {
		this.compName = compName;
	}
	public String getCompName() {
		// The fallback text reaches only callers of this getter, because execute passes the raw
		// field, null included, to the attachment lookup.
		return null == compName ? "Invalid Name" : compName;
	}
	
	
	public void setDigXML(String digXML) {
		this.digXML = digXML;
	}
	public String getDigXML() {
		return null == digXML ? "No XML Getting" : digXML;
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
	
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	public String getPageId() {
    	return null == pageId ? null : pageId;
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
	
	public String execute() throws Exception {
		
		String pgTitle = getPageTitle();
		String spKey = getSpaceKey();
		
    	page = pageManager.getPage( spKey,pgTitle);
    	// Permission is checked before any header is set, so a denied request writes nothing to
    	// the response and leaves only its message in test.
    	if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page)) {
    		test = "Permission Error:- Donot have Permission to Preview Diagram";
    		return "success";
    	}
    	

    	try {
			// Prepare the response headers
			
			ServletActionContext.getRequest();
			HttpServletResponse response = ServletActionContext.getResponse();

		  	// Headers and content type are set before getOutputStream and before any byte is
		  	// written to the response.
		  	response.setHeader("Cache-Control", "cache, must-revalidate");
			response.setHeader("Pragma", "public");
			response.setContentType("image/png");
			OutputStream os = response.getOutputStream();
		  	// Holds the last byte read; starting it at 0 rather than -1 lets the copy loop make
		  	// its first read.
		  	int i = 0;
			
    		// Getting preview image of selected diagram
 			Attachment att = attachmentManager.getAttachment(page, compName);
	
			if (att != null) {
			try (InputStream is = att.getContentsAsStream()) {
				    // Copies one byte per read until read returns -1 at end of stream; the -1 is
				    // never written, so the response gets exactly the attachment's bytes. The
				    // try-with-resources closes the attachment stream even if a write fails.
				    while (i != -1) {
				    	i = is.read();
				        if (i != -1)
				            os.write(i);
				    }
			}
			}
				    
				   // Tested apart from the branch above; for any lookup result exactly one of the
				   // two runs.
				   if(att == null){
							// Generate preview image when the diagram has none yet
					   		BufferedImage image = generateImage();
				
							// write to client
							ImageIO.write(image, "png", os);
	
						}
						// Free resources
						os.close();
		}
		catch (Exception e) {
			// Deal in case of exception

			 test = "Error in ClientPreviewDiagramAction :- "+e.toString();
		}

		 
		return "success";
	}	

	/**
	 * Draws a fixed 300 by 300 RGB placeholder, a red square outline at the top-left with two
	 * lines of red text; nothing in it depends on the request.
	 */
	protected BufferedImage generateImage() throws ParseException, MacroException {
		int width = 300;
        int height = 300;

        // Constructs a BufferedImage of one of the predefined image types.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Create a Graphics2D object

        Graphics2D g2 = image.createGraphics();
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        hints.add(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
        hints.add(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT));
        hints.add(new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY));
        // attach some hints to the Graphics2D object
        g2.setRenderingHints(hints);

        g2.setBackground(Color.red);
        
        // setBackground affects only clearRect, so this fillRect paints the whole 300 by 300 area
        // in the current drawing colour, not in red.
        g2.fillRect(0,0,width,height);
        g2.setColor(Color.red);
        g2.setStroke(new BasicStroke(3));
        g2.scale(1.00, 1.00);

        g2.drawRect(0,0,100,100);
        
        
        //Draw some text in the image, so that user could understand
                
        g2.drawString("Still you have not created any Diagram.", 25, 45);
        // Each drawString y is a text baseline, so this line sits 15 pixels below the one above at
        // the same x of 25, inside the 100 by 100 square.
        g2.drawString("Please click \"Edit Diagram\" Link bellow", 25, 60);
        

        return image;
	}
	
	
	
	 protected String getDiagramXML() throws ParseException, MacroException {
		 
			String digXMLString = "";
			return digXMLString;

	}
	
	
	/**
	 * Reads the stream as UTF-8 line by line and ends every line with a newline, so the bytes a,
	 * CR, LF, b come back as a, LF, b, LF. A null stream gives an empty string, and the stream is
	 * closed in finally even when reading fails.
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
	  * Returns the map value for param when it is neither null nor empty, otherwise def; a single
	  * space is returned as is. A non-String value under param ends in ClassCastException.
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
     * execute dereferences pageManager, permissionManager and attachmentManager, so those three
     * must be set through these setters before it runs.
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
