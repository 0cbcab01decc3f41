/*
 * Builds an XML listing of one Confluence space for a client: the space, each of its pages the
 * current user may view (except one titled ComponentLibrary), and under each page the .edl
 * attachments that have a matching .png attachment. execute looks up the space from spaceKey and
 * walks its pages and their latest attachment versions. For each .edl it reads the content as
 * UTF-8 text and takes the diagram_type and ds attributes from its page elements using two parsing
 * helpers. The result goes into spaceXML for the view to read; the space, page, permission and
 * attachment managers must be set through their setters before execute runs.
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
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.opensymphony.webwork.ServletActionContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ClientOpenDiagramListAction extends ConfluenceActionSupport {
		
	protected String imageData;
	protected String spaceKey;
	protected String pageTitle;
	protected String pageId;
	protected String digName;
	
	private SpaceManager spaceManager;
	protected PageManager pageManager = null;
	protected PermissionManager permissionManager = null;
	protected AttachmentManager attachmentManager = null;
	protected SettingsManager settingsManager = null;
	protected LanguageManager languageManager=null;	
	private ExportDownloadResourceManager exportDownloadResourceManager;
	
	StringBuffer buff = new StringBuffer();
	private static final String REPLACE = "replace";
	private static final String NEW = "new";
	
	Page page = null;
	/**
	 * Diagnostic text that execute overwrites twice: first with the page count, then with the
	 * space key, so after a successful run it holds the key (or "null").
	 */
	String test=" Default ";
	/**
	 * Output of execute; starts as an empty string, so getSpaceXML returns "" rather than its
	 * "<spaces></spaces>" fallback until execute has run or the value is set to null.
	 */
	String spaceXML ="";
	
	private static final Logger log = Logger.getLogger(ClientOpenDiagramListAction.class);

	public ClientOpenDiagramListAction() {
	}

	public void setDigName(String digName){
		this.digName = digName;
	}
	
	public String getDigName(){
		return digName;
	}
	
	public void setImageData(String imgData) {
        this.imageData = imgData;
    }
	
	public String getImageData() {		
		// A null value is reported as the literal text "No XML Getting", never as null.
		return null==imageData?"No XML Getting":imageData;	
    } 
	
	public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }
	
	public String getSpaceKey() {		
		return null==spaceKey?null:spaceKey;	
    } 
	
	public void setPageId(String pageId) {
        this.pageId = pageId;
    }
	
	public String getPageId() {		
		return pageId;	
    } 

	public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }
	
	public String getPageTitle() {		
		return null==pageTitle?null:pageTitle;	
    }
	
	public void setTest(String test) {
        this.test = test;
    }
	
	public String getTest() {		
		return null==test?"No data":test;	
    }
	
	public void setSpaceXML(String spaceXML) {
        this.spaceXML = spaceXML;
    }
	
	public String getSpaceXML() {		
		return null==spaceXML?"<spaces></spaces>":spaceXML;	
    }
	
	public void setPage(Page page) {
        this.page = page;
    }
	
	public Page getPage() {		
		return null==page?null:page;	
    }
	
	/**
	 * Always returns "success"; callers tell failure apart only by spaceXML starting with "Error:-
	 * ".
	 */
	public String execute() {	
		
		try
		{
			ServletActionContext.getRequest();
			HttpServletResponse response = ServletActionContext.getResponse();

			response.setHeader("Cache-Control", "cache, must-revalidate");
			response.setHeader("Pragma", "public");
			
			String responseXML="<spaces>";

			// Any exception while building the listing lands in the catch below, so spaceXML then
			// holds only the error text and none of the partial XML.
			Space space = spaceManager.getSpace(getSpaceKey());
			// Names are escaped with escapeXml because every attribute value is wrapped in single
			// quotes, and escapeXml also turns ' into &apos;.
			responseXML = responseXML +  "<space  isDiagram='false' spaceKey='" + StringEscapeUtils.escapeXml(space.getKey()) + "' spaceName='" + StringEscapeUtils.escapeXml(space.getName()) + "' label='" + StringEscapeUtils.escapeXml(space.getName()) + "'>";	

			List<Page> pages = pageManager.getPages(space, true);
			// Overwritten again at the end of a successful run.
			test=" "+pages.size();

			if(!pages.isEmpty()){
				for(int i=0;i<pages.size();i++){
					Page page = pages.get(i);
					
					// A page is listed only if it is non-null, not titled exactly
					// "ComponentLibrary", and viewable by the user on this request's thread.
					if(null != page && !"ComponentLibrary".equals(page.getTitle()) && permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page)) {
						
						// The page id is a number, so it is written without escaping.
						responseXML = responseXML +  "<page isDiagram='false' pageId='" + page.getId() + "' pageTitle='" + StringEscapeUtils.escapeXml(page.getTitle()) + "' label='" + StringEscapeUtils.escapeXml(page.getTitle()) + "'>";		
						
						List<Attachment> attachList = attachmentManager.getLatestVersionsOfAttachments(page);		
						
						if(!attachList.isEmpty()){
							Iterator itrAttach = attachList.iterator();
							String fileName = "";
							String digExtention = "";
							String digName = "";
							while(itrAttach.hasNext()){
								Attachment attachment = (Attachment)itrAttach.next();
								fileName = attachment.getFileName();
								// Files with no dot are skipped; for "flow.v2.edl" the split below
								// gives digName "flow.v2" and extension ".edl".
								if(fileName.lastIndexOf('.') < 0)
									continue;
								digName = fileName.substring(0,fileName.lastIndexOf('.'));
								digExtention = fileName.substring(fileName.lastIndexOf('.'),fileName.length());	
								
								// The comparison is case-sensitive, so "Flow.EDL" is not listed.
								if(".edl".equals(digExtention)){									
									InputStream digXMLStream = attachment.getContentsAsStream();
									// The whole .edl is read and parsed twice before the .png
									// check below decides whether it is listed at all.
									String digXMLString = this.convertStreamToString(digXMLStream);	
									String ds = this.getZenbetraDataSource(digXMLString);
									String digType = this.getDigramType(digXMLString);
									
									// only list diagrams that have a rendered .png next to them
									if(this.isValidDiagramXML(digName, page))
										responseXML = responseXML +  "<file isDiagram='true' digType='" + StringEscapeUtils.escapeXml(digType) + "' ds='" + StringEscapeUtils.escapeXml(ds) + "' pageId='" 
										                   + page.getId() + "' pageTitle='" + StringEscapeUtils.escapeXml(page.getTitle()) + "' spaceKey='" + StringEscapeUtils.escapeXml(space.getKey()) + "' spaceName='"
										                   + StringEscapeUtils.escapeXml(space.getName()) + "' digName='" + StringEscapeUtils.escapeXml(digName) + "' name='" + StringEscapeUtils.escapeXml(fileName) + "' label='" + StringEscapeUtils.escapeXml(digName) + "'/>";										
								} 
							}
						}
 
						// Closed even when no diagram was added, so every viewable page appears,
						// possibly as an empty element.
						responseXML = responseXML +  "</page>";
					}
				}
			}
			
			responseXML = responseXML + "</space>";
			responseXML = responseXML + "</spaces>";
			
			test=""+this.getSpaceKey();
			// The stored XML keeps a leading space in front of the spaces element.
			spaceXML = " " + responseXML;
					
		}
		catch(Exception e)
		{
			// toString gives the exception class name followed by its message, if any.
			spaceXML = "Error:- " + e.toString();
		}		
		return "success";
	}
	
	/**
	 * Returns the diagram_type attribute of the last page element in the document; getAttribute
	 * yields "" when that element lacks the attribute, and the result is also "" when there is no
	 * page element or parsing fails. Example: page elements with diagram_type "flow" then "org"
	 * give "org".
	 */
	public String getDigramType(String digXML){
		
		 String digType ="";
		try
		{
			DOMParser parser = new DOMParser();
			// External entities and external DTD loading are switched off, so the parse works only
			// on the given text.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(digXML))); 
		 	Document d = parser.getDocument();
		 	 
		 	NodeList pageNodes = d.getElementsByTagName("page");
		 	
		 	for(int i=0;i<pageNodes.getLength();i++){
		 		Element pageNode = (Element)pageNodes.item(i);
		 		digType = "" + pageNode.getAttribute("diagram_type");
		 	}					
		
		}catch(Exception e){
			digType = "";
		}
		return digType;
	}
	
	/**
	 * Same parse as getDigramType but reads the ds attribute; the last page element wins, and a
	 * missing element, missing attribute or parse error gives "".
	 */
	public String getZenbetraDataSource(String digXML){
		
		 String ds ="";
		try
		{
			DOMParser parser = new DOMParser();
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(digXML))); 
		 	Document d = parser.getDocument();
		 	 
		 	NodeList pageNodes = d.getElementsByTagName("page");
		 	
		 	for(int i=0;i<pageNodes.getLength();i++){
		 		Element pageNode = (Element)pageNodes.item(i);
		 		ds = "" + pageNode.getAttribute("ds");
		 	}					
		
		}catch(Exception e){
			ds = "";
		}
		return ds;
	}
		
	/**
	 * Decodes as UTF-8 line by line and appends "\n" after each line, so "a\r\nb" becomes
	 * "a\nb\n"; a null stream gives "". The stream is closed in the finally block even when
	 * reading fails, and an IOException then reaches the caller.
	 */
	public String convertStreamToString(InputStream is) throws IOException {
	    if (is != null) {
	        java.lang.StringBuilder sb = new java.lang.StringBuilder();
	        String line;

	        try {
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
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
	 * True only when the same page has an attachment named exactly digName plus ".png"; for
	 * "Flow.edl" that is "Flow.png".
	 */
	private boolean isValidDiagramXML(String digName, Page page){
		
		String digImageName = digName + ".png";
		Attachment attachment = attachmentManager.getAttachment(page, digImageName);
		if(null != attachment)
			return true;
		else
			return false;	
	}
			
	/**
	 * Returns the stored value for param unless it is missing or empty; for example, with {"a":
	 * ""} and default "x", the result is "x".
	 */
	protected String getStringParameter(Map parameters, String param, String def) {
        String result = def;
        if (!StringUtils.isEmpty((String) parameters.get(param))) result = (String) parameters.get(param);
        return result;
    }
	
	/**
	 * Of the injected managers, execute needs the attachment, page, space and permission managers;
	 * the settings and language managers are only stored.
	 */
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
    
    public SpaceManager getSpaceManager() {
		return spaceManager;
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
        return pageManager;
    }

    public PermissionManager getPermissionManager()
    {
        return permissionManager;
    }
    
    public AttachmentManager getAttachmentManager()
    {
        return attachmentManager;
    }
    
    public SettingsManager getSettingsManager()
    {
        return settingsManager;
    }
	
}
