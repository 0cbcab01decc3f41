/*
 * A Confluence web action copies image attachments between pages of a space, following an XML list
 * posted in imgXML. execute parses that list. For each <image> child of the first <images>
 * element, it reads the spaceKey, sourcePageTitle, destinationPageTitle and imgName attributes and
 * calls attachImage. attachImage checks view rights on the source page and attachment-create
 * rights on the destination page, reads the source attachment's bytes, and saves them on the
 * destination as a new attachment or as a new version of an existing one. Progress and errors from
 * every image are appended to the shared test string, while parse errors propagate out of execute.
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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ClientCopyImageAttachmentAction extends ConfluenceActionSupport
{

	protected String imageName;
	protected String spaceKey;
	protected String fromPageTitle;
	protected String toPageTitle;
	protected String pageId;
	protected String compName;
	/**
	 * XML list of images to copy, e.g. <images><image spaceKey=".." sourcePageTitle=".."
	 * destinationPageTitle=".." imgName="a.png"/></images>.
	 */
	protected String imgXML;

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
     * Running log for the whole request. It starts as " Default " and grows with one entry per
     * image plus any permission or exception text.
     */
    String test = " Default ";

    private static final Logger log = Logger.getLogger(ClientCopyImageAttachmentAction.class);

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public String getCompName() {
        return null == compName ? "Invalid Name" : compName;
    }

    public void setImgXML(String imgXML) {
        this.imgXML = imgXML;
    }

    public String getImgXML() {
        return null == imgXML ? "No XML Getting" : imgXML;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey() {
        return null == this.spaceKey ? null : this.spaceKey;
    }

   public void setFromPageTitle(String fromPageTitle) {
        this.fromPageTitle = fromPageTitle;
    }

   public String getFromPageTitle() {
        return null == this.fromPageTitle ? null : this.fromPageTitle;
    }

   public void setToPageTitle(String toPageTitle) {
        this.toPageTitle = toPageTitle;
    }

   public String getToPageTitle() {
        return null == this.toPageTitle ? null : this.toPageTitle;
    }

   public void setPageId(String pageId) {
        this.pageId = pageId;
    }

   public String getPageId() {
        return null == this.pageId ? null : this.pageId;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

   public String getImageName() {
        return null == this.imageName ? null : this.imageName;
    }

    public void setTest(String test) {
        this.test = test;
    }

    public String getTest() {
        return null == this.test ? "No data" : this.test;
    }

    /**
     * XML parse errors and a missing <images> element escape this method as exceptions. Per-image
     * failures are caught inside attachImage.
     */
    public String execute() throws Exception
    {
		HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();

        response.setHeader("Cache-Control", "cache, must-revalidate");
        response.setHeader("Pragma", "public");
        response.setContentType("text/xml");

        // These are declared outside the loop, so an <image> that omits an attribute reuses the
        // previous image's value. For example, a second image without spaceKey copies within the
        // first image's space.
        String sourcePageTitle = "";
    	String destinationPageTitle = "";
    	String imgName = "";
    	String spaceKey = "";

    	String imageXMLList = "" + this.getImgXML();
    	DOMParser parser = new DOMParser();
    	// reject DOCTYPE declarations so no external entities are resolved
    	parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	parser.parse(new InputSource(new StringReader(imageXMLList)));
    	Document d = parser.getDocument();
    	NodeList root = d.getElementsByTagName("images");
        // Only the children of the first <images> element are used. If there is none, item(0) is
        // null and the next call throws.
        root = root.item(0).getChildNodes();
    	for (int i = 0; i < root.getLength(); i++) {
    		Node root_n = root.item(i);
    		// Child nodes include whitespace text nodes, so only elements named "image" are
    		// processed.
    		if("image".equals(root_n.getNodeName())){
        		NamedNodeMap imageAttributes = root_n.getAttributes();
    			for (int j = 0; j < imageAttributes.getLength(); j++) {

    				// Attribute names must match exactly, including case. Any other attribute is
    				// ignored.
    				if("spaceKey".equals(""+imageAttributes.item(j).getNodeName())){
                    	spaceKey = "" + imageAttributes.item(j).getNodeValue();
    				}
    				if("destinationPageTitle".equals(""+imageAttributes.item(j).getNodeName())){
    					destinationPageTitle  = "" + imageAttributes.item(j).getNodeValue();
    				}
    				if("sourcePageTitle".equals(""+imageAttributes.item(j).getNodeName())){
    					sourcePageTitle = "" + imageAttributes.item(j).getNodeValue();
    				}
    				if("imgName".equals(""+imageAttributes.item(j).getNodeName())){
    					imgName = "" + imageAttributes.item(j).getNodeValue();
    				}

           		}
    			// Exactly one copy is attempted per image element, using the values gathered so
    			// far.
    			attachImage(spaceKey,sourcePageTitle ,destinationPageTitle ,imgName);
    		    test = test+ "spaceKey " + spaceKey + " destinationPageTitle " + destinationPageTitle + " sourcePageTitle " + sourcePageTitle + " imgName " + imgName;

    		}
    	}
        return "success";
    }

    /**
     * Both pages are looked up by title in the same space key.
     */
    public void attachImage(String spaceKey, String srcPageTitle,String destPageTitle, String imgName){
         String attachmentVersion = "NEW";
         Page sourcePage = pageManager.getPage(spaceKey, srcPageTitle );
         Page destPage = pageManager.getPage(spaceKey, destPageTitle );
         // Both checks must pass. Otherwise a note is appended to test and this image is skipped.
         if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, sourcePage)
                 || !permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.getUser(), destPage, Attachment.class)) {
             test = test + "Permission Error:- Donot have Permission to Copy Image";
             return;
         }
         // The content type is the text after the last dot: "chart.png" gives "png" and so
         // image/png. A name with no dot gives lastIndexOf -1, +1 = 0, so the whole name is used,
         // e.g. "chart" gives image/chart.
         String contentTyp = imgName.substring(imgName.lastIndexOf('.')+1,imgName.length());
         Attachment srcAttachment = attachmentManager.getAttachment(sourcePage, imgName);
         try{
        	 BufferedImage image = this.generateImage();
        	 ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        	 // Two streams are opened over the same data. The first is drained only to measure the
        	 // size, and the second is handed unread to saveAttachment.
        	 InputStream inputStream = attachmentManager.getAttachmentData(srcAttachment);
        	 InputStream copyStream = attachmentManager.getAttachmentData(srcAttachment);
        	 test = test +inputStream + "";

     		 int i = 0;
     		 // The loop also writes the final -1 (as byte 0xFF) before stopping. The buffer
     		 // therefore holds one byte more than the data, which is why the file size is set to
     		 // size-1: a 2048-byte image gives size 2049 and a stored size of 2048.
     		 while (i != -1) {
   			    i = inputStream.read();
   			    outputStream.write(i);
     		 }
             inputStream.close();
             outputStream.close();

             int size = outputStream.size();
          	 Attachment previousVersion = attachmentManager.getAttachment(destPage, imgName);
             Attachment newVersion = null;

    		 // attachmentVersion is set to "NEW" above, so this delete branch, which would remove
    		 // the destination attachment with all its versions, is not taken.
    		 if (previousVersion != null && REPLACE.equalsIgnoreCase(attachmentVersion)) {
    			 log.warn("DELETE attachment (with all version): " + previousVersion);
                 attachmentManager.removeAttachmentFromServer(previousVersion);
                 previousVersion = null;
    		 }

    		 // For an existing attachment, the stored instance is updated in place as newVersion,
    		 // while a clone keeps its old state as previousVersion for the version history. A
    		 // clone failure is wrapped in RemoteException and caught below.
    		 if (previousVersion != null) {
                 try
                 {
                     newVersion = previousVersion; // save instance
                     previousVersion = (Attachment) previousVersion.clone();
                 }
                 catch (CloneNotSupportedException cnse)
                 {
                     throw new RemoteException(cnse);
                 }
             } else {
                 // Otherwise a fresh attachment is linked to the destination page before its
                 // fields are set.
                 newVersion = new Attachment();
             	 destPage.addAttachment(newVersion);
             }

    		 newVersion.setContent(destPage);
             newVersion.setContentType("image/"+contentTyp);
             newVersion.setComment("");
             newVersion.setFileName(imgName);
             newVersion.setFileSize(size-1);
             // Save the new attachment and store in version history
             attachmentManager.saveAttachment(newVersion, previousVersion, copyStream);
         }catch(Exception e){
        	// Any failure while reading or saving is appended to test. Processing of later images
        	// still continues in execute.
        	test = test +"Exception "+e.toString();
         }
    }

    /**
     * Builds a 100x100 RGB image. fillRect covers the whole area in the context's starting colour;
     * then red and a 3-pixel stroke are set for the outline and the two text lines at (25,45) and
     * (25,60).
     */
    protected BufferedImage generateImage() {

		int width = 100, height = 100;

		BufferedImage image = new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();

		RenderingHints hints = new RenderingHints(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		hints.add(new RenderingHints(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY));
		hints.add(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_DEFAULT));
		hints.add(new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY));

		g2.setRenderingHints(hints);
		g2.setBackground(Color.red);
		g2.fillRect(0, 0, width, height);
		g2.setColor(Color.red);
		g2.setStroke(new BasicStroke(3.0f));
		g2.scale(1, 1);

		// The outline spans 0..100, so its right and bottom edges fall on the image's last pixel
		// edge.
		g2.drawRect(0, 0, width, height);
		g2.drawString("Can't read Image ", 25, 45);
		g2.drawString("from Attachment", 25, 60);

		return image;

	}

    protected String getDiagramXML() throws ParseException, MacroException
    {
		return "";
    }

    /**
     * Reads the stream as UTF-8 lines and ends each with "\n", so "a\r\nb" becomes "a\nb\n". The
     * stream is closed even if reading fails, and a null stream gives "".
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
     * Returns parameters[param] when it is a non-empty String, otherwise def. A non-String value
     * throws ClassCastException at the cast.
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
