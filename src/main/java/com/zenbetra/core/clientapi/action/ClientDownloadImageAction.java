/*
 * Sends one named attachment of a Confluence page back as the HTTP response body, after checking
 * that the current user may view that page. execute reads the space key, page title and attachment
 * name set on the action, looks the page up, checks view permission, and then copies the
 * attachment's bytes out under the attachment's own content type. Neither outcome is thrown to the
 * caller: a refused permission and any failure during the copy both leave a message in test and
 * return SUCCESS. The class also holds a helper that draws a fixed placeholder image, a
 * stream-to-text reader and a map parameter lookup.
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

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClientDownloadImageAction extends ConfluenceActionSupport 
{		
	protected String digXML;
	protected String spaceKey;
	protected String pageTitle;
	/**
	 * Name of the attachment to send. execute passes it unchanged to getAttachment, so it has to
	 * match the stored file name.
	 */
	protected String compName;
	
	
	private SpaceManager spaceManager ;	
	  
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
     * Status text for the view. It stays " Default " after a successful copy and is replaced with
     * a permission or error message otherwise.
     */
    String test = " Default ";
    
    private static final Logger log = Logger.getLogger(ClientDownloadImageAction.class);
            
    public void setCompName(String compName) {
		this.compName = compName;
	}
    
    public String getCompName() {    	
		// The "Invalid Name" fallback applies only to callers of this getter. execute reads the
		// field directly, so a null name reaches getAttachment as null.
		return (null == compName ? "Invalid Name" :compName);
	}
    
    public void setDigXML(String digXML) {
		this.digXML = digXML;
	}
    
    public String getDigXML() {    	
		return (null == digXML ? "No XML Getting" :digXML);
	}
    
    public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
    
    public String getSpaceKey() {    	
		return (null == spaceKey ? null :spaceKey);
	}
    
    public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}
    
    public String getPageTitle() {    	
		return (null == pageTitle ? null :pageTitle);
	}
    
    public void setTest(String test) {
		this.test = test;
	}
    
    public String getTest() {    	
		return (null == test ? "No data" :test);
	}
        
    public void setPage(Page page) {
		this.page = page;
	}    
    
    public Page getPage() {    	
		return (null == page ? null :page);
	}
    
    /**
     * Returns SUCCESS whether the copy worked, was refused or failed inside the try, so callers
     * tell these apart only by test. Only the page lookup and the permission check can throw out
     * of this method.
     */
    public String execute () throws Exception {
    	
        String pgTitle = this.getPageTitle();
        String spKey = this.getSpaceKey();
        
        page = pageManager.getPage(spKey, pgTitle);
        // A refused view ends here, before any header or byte is written, and test carries the
        // message.
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page)) {
            test = "Permission Error:- Donot have Permission to Download Image";
            return SUCCESS;
        }
        
                    try
                    {
                        ServletActionContext.getRequest();
                        // The headers are set before the output stream is taken and before any
                        // byte is written, because headers cannot change once the response is
                        // committed.
                        HttpServletResponse response = ServletActionContext.getResponse();
                        response.setHeader( "Cache-Control", "cache, must-revalidate"); 
                        response.setHeader( "Pragma", "public" ); // HTTP 1.0 cache header
                        OutputStream outputStream = response.getOutputStream();                                                           
                        Attachment att = attachmentManager.getAttachment(page, compName);            
                        // The response takes the attachment's stored content type, so an image
                        // goes out with its own image type.
                        response.setContentType(att.getContentType()); 
                        // try-with-resources closes the attachment stream even when a read or
                        // write fails. The response stream is closed separately after this block.
                        try (InputStream imgInputStream = att.getContentsAsStream()) {
                                
                        int i = 0;
                        
                        // copy the attachment to the response byte by byte
                        while (i != -1)
                        {
                            // read returns one byte as 0 to 255, or -1 at the end of the stream.
                            // The -1 check both stops the loop and keeps that end marker from
                            // being written.
                            i = imgInputStream.read();
                            if (i != -1)
                                outputStream.write(i);                            
                        }                        
                        }
                        outputStream.close();
                        
                    } 
                    catch (Exception e) {
                    	// Any exception in the block above, for example a missing attachment or a
                    	// dropped client connection, becomes this message, and the method still
                    	// returns SUCCESS.
                    	test = "Error in ClientDownloadImageAction :- "+e.toString();        	
                    }
    	
    	return SUCCESS;
    	            
    }
    
    /**
     * Draws a 300 by 300 RGB placeholder with a square outline and two lines of prompt text. Scale
     * factors of 1 leave the coordinates unchanged.
     */
    protected BufferedImage generateImage() throws ParseException, MacroException  
    {   
        int width = 300;
        int height = 300;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        Graphics2D g2 = image.createGraphics();
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        hints.add(new RenderingHints(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY));
        hints.add(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_DEFAULT));
        hints.add(new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY));
        g2.setRenderingHints(hints);
        float sx = 1;
        float sy = 1;
        
        g2.setBackground(Color.red);
        // fillRect paints with the graphics' current color, not the background set just above,
        // because setBackground only affects clearRect. Red takes effect from the next line, for
        // the outline and the text.
        g2.fillRect(0, 0, width, height);
        g2.setColor(Color.red);
        
        g2.setStroke(new BasicStroke(3f));
        g2.scale(sx, sy);
        g2.drawRect(0, 0, 100, 100);
        g2.drawString("Still you have not created any Diagram.", 25, 45);
        g2.drawString("Please click \"Edit Diagram\" Link bellow",25,60);

        return image;
    }
    
    
    /**
     * Returns the empty string every time, with no lookup.
     */
    protected String getDiagramXML() throws ParseException, MacroException  
    {   
        String digXMLString = "";        
        return digXMLString;
    }

    /**
     * Reads the whole stream as UTF-8, line by line, and adds "\n" after each line, so "a\r\nb"
     * comes back as "a\nb\n". A null stream gives "". The stream is closed in finally even when
     * reading fails.
     */
    public String convertStreamToString(java.io.InputStream is) throws IOException {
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
    
    /** Retrieve a String value, or the default (if the String value is missing or empty).
     **/
    protected String getStringParameter(Map parameters, String param, String def) {
        // StringUtils.isEmpty treats a missing key and "" the same way, so both yield def. A value
        // of " " counts as present and is returned, and a non-String value fails the cast.
        String result = def;
        if (!StringUtils.isEmpty((String) parameters.get(param)))
            result = (String) parameters.get(param);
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
}
