/*
 * Receives a multipart request and stores each uploaded file part as a PNG attachment on a page
 * found by space key and title, then exposes the outcome through getter properties for the view.
 * execute looks up the page, parses the request with Commons FileUpload, and hands the bytes of
 * each non-form part to attachImage. attachImage checks create permission and saves either a new
 * attachment or a new version of an existing one. Trace text builds up in the shared buff field
 * and ends in test, while responseXML holds the fixed reply. The manager fields must be injected
 * through their setters before execute runs.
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
import com.opensymphony.webwork.ServletActionContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class ClientImageUploadAction extends ConfluenceActionSupport{
    protected String imageData;
    protected String imgFormat;
    protected String spaceKey;
    protected String pageTitle;
    /**
     * Starts empty, so getResponseXML returns an empty string rather than null when execute fails
     * before it sets the reply.
     */
    private String responseXML="";
    private File file;
    private String fileFileName;
    private String fileContentType;
    private String fileUrl;
    private SpaceManager spaceManager;
    protected PageManager pageManager=null;
    protected PermissionManager permissionManager=null;
    protected AttachmentManager attachmentManager=null;
    protected SettingsManager settingsManager=null;
    protected LanguageManager languageManager=null;
    private ExportDownloadResourceManager exportDownloadResourceManager;
    /**
     * Shared by execute and attachImage, which both append trace messages to it; execute copies
     * the collected text into test as its last step.
     */
    StringBuffer buff=new StringBuffer();
    private static final String REPLACE = "replace";
    private final static String NEW = "new";
    Page page=null;
    /**
     * Diagnostic text the view reads through getTest; execute and attachImage overwrite it with
     * progress or error messages.
     */
    String test=" Default ";
    private static final Logger log = Logger.getLogger(ClientImageUploadAction.class);
    /**
     * Returns "success" on every path that does not throw, so failures inside the try show up only
     * in test and not in the result code.
     */
    public String execute() throws Exception {
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        // The headers ask caches to revalidate, and the content type marks the reply as XML to
        // match the responseXML fragment.
        response.setHeader("Cache-Control", "cache, must-revalidate");
        response.setHeader("Pragma", "public");
        response.setContentType("text/xml");
        String pgTitle=getPageTitle();
        String spKey= getSpaceKey();
        
        // Every upload is stored under this fixed name and MIME type, whatever the uploaded part's
        // own name or type, so repeated uploads to one page land on the same attachment name.
        String imageMIMEType="image/png";
        String imgFileName="uploadImage.png";
        String imgDesc="uploadImage";
        
        // Runs outside the try, so an exception here leaves execute; when no page has this title,
        // page stays null and that null is passed unchanged to attachImage.
        page=pageManager.getPage(spKey,pgTitle);
        try {
            response.getOutputStream();
            // isMultipartContent requires a POST with a multipart content type; otherwise only a
            // note is recorded and nothing is attached, but the reply below is still set.
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            System.out.println("request: "+ request);
            if (!isMultipart) {
             System.out.println("File Not Uploaded");
             buff.append("File Not Uploaded ");
            } else {
                buff.append("else *** ");
                // DiskFileItemFactory keeps small parts in memory and writes larger ones to
                // temporary files; item.get() below loads the whole part into memory either way.
                FileItemFactory factory = new DiskFileItemFactory();
                ServletFileUpload upload = new ServletFileUpload(factory);
                List items = null;
                try {
                    // If parsing throws, the message goes into buff and items stays null, so the
                    // iterator call that follows throws and the outer catch records that as well.
                    items = upload.parseRequest(request);
                    System.out.println("items: "+ items);
                    buff.append("try *** ");
                } catch (FileUploadException e) {
                    buff.append("error --- "+ e.toString());
                    e.printStackTrace();
                }
                Iterator itr = items.iterator();
                buff.append("OK --- " + itr);
                while (itr.hasNext()) {
                    FileItem item = (FileItem) itr.next();
                    // Form fields are skipped, and every file part is attached under the same
                    // name, so with two file parts the second is saved after the first under that
                    // name.
                    if (!item.isFormField()) {
                        attachImage(page, imageMIMEType, imgFileName, buff, item.get());
                    }
                }
            }
            
            // The reply has fixed attributes and is set whether or not a part was attached; if an
            // exception reaches the catch below, responseXML keeps its earlier value.
            responseXML="<response isCustCompAdded='true'" + " name='" + imgFileName + "' desc='" + imgDesc + "' id='0' userId='0'/>";
        } catch (Exception e) {
            // Turns any failure, including the MacroException from a denied permission check, into
            // text in buff, so the action still completes normally.
            buff.append("Error in ClientDownloadImageAction line 175 :- "+ e.toString());
        }
        // Replaces any value attachImage stored in test with the full buff trace.
        test=buff.toString();
        return "success";
    }
    
    /**
     * Returns 1 whenever it does not throw; it throws MacroException when the current user may not
     * create attachments on the page, and reports IO and remote failures only through test and the
     * log.
     */
    protected int attachImage(Page page, String imageMIMEType, String imgFileName, StringBuffer buff, byte[] imageBytes) throws java.text.ParseException, MacroException {
        ByteArrayOutputStream outputStream = null;
        String attachmentVersion = "NEW";
        String attachmentComment = "Client Uploaded Image";
        // The permission check comes before any stream work, so a denied user leaves the existing
        // attachment untouched.
        if (!permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.getUser(), page, Attachment.class)) {
            test="Permission Error:- Donot have Permission to Save Diagram";
            throw new MacroException(test);
        }
        Attachment previousVersion = attachmentManager.getAttachment(page, imgFileName);
        try {
            Attachment newVersion = null;
            outputStream = new ByteArrayOutputStream();
            outputStream.write(imageBytes);
            // Writing the bytes through the output stream lets outputStream.size() give the
            // recorded size while the input stream feeds saveAttachment.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            previousVersion = attachmentManager.getAttachment(page, imgFileName);
            if ((previousVersion != null) && (REPLACE.equalsIgnoreCase(attachmentVersion))) {
                log.warn("DELETE attachment (with all version): " + previousVersion);
                attachmentManager.removeAttachmentFromServer(previousVersion);
                previousVersion = null;
            }
            // When an attachment with this name exists, the stored object is reused as the new
            // version and a clone is kept as the previous one so saveAttachment can record
            // history; otherwise a fresh Attachment is created and linked to the page first.
            if (previousVersion != null) {
                try {
                    newVersion = previousVersion;
                    previousVersion = (Attachment) previousVersion.clone();
                } catch (CloneNotSupportedException cnse) {
                    // The clone failure is wrapped in RemoteException, which the catch below turns
                    // into test text, so the method still returns 1.
                    throw new RemoteException(cnse);
                }
            } else {
                newVersion = new Attachment();
                page.addAttachment(newVersion);
            }
            // Equals imageBytes.length; for example, a 2048-byte upload records a file size of
            // 2048.
            int size = outputStream.size();
            newVersion.setContent(page);
            newVersion.setContentType(imageMIMEType);
            newVersion.setComment(attachmentComment);
            newVersion.setFileName(imgFileName);
            newVersion.setFileSize(size);
            // For a first upload previousVersion is null here, which marks the attachment as new.
            attachmentManager.saveAttachment(newVersion, previousVersion, inputStream);
            buff.append("Default Image Uploaded");
            test=buff.toString();
        } catch (IOException exception) {
            test="IOException "+ exception.toString();
            log.error(exception.toString());
        } catch (RemoteException exception) {
            test="RemoteException "+ exception.toString();
            log.error(exception.toString());
        }
        return 1;
    }
    
    /**
     * Builds a 100 by 100 RGB image; fillRect paints with the current color, not the one given to
     * setBackground, which only affects clearRect. The red 3-pixel outline and the text at (10,
     * 50) are drawn afterwards, and scale(1.0, 1.0) leaves the transform unchanged.
     */
    protected BufferedImage generateImage() throws java.text.ParseException, MacroException {
        BufferedImage image;
        int width = 100, height = 100;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.add(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
        hints.add(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT));
        hints.add(new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY));
        g2.setRenderingHints(hints);
        g2.setBackground(Color.red);
        g2.fillRect(0, 0, width, height);
        g2.setColor(Color.red);
        g2.setStroke(new BasicStroke(3.0f));
        g2.scale(1.0, 1.0);
        g2.drawRect(0, 0, width, height);
        g2.drawString("Error:- In Image Upload ", 10, 50);
        return image;
    }
    public void setResponseXML(String xml){
        this.responseXML=xml;
    }
    public String getResponseXML(){
        return responseXML;
    }
    public File getFile() {
    return file;
    }
    public void setFile(File file) {
    this.file = file;
    }
    /**
     * Writes the same field as setFile, so a request parameter named either upload or file fills
     * it.
     */
    public void setUpload(File file){
    this.file=file;
    }
    
    public String getFileFileName() {
    return fileFileName;
    }
    public void setFileFileName(String fileFileName) {
    this.fileFileName = fileFileName;
    }
    
    public String getFileContentType() {
    return fileContentType;
    }
    public void setFileContentType(String fileContentType) {
    this.fileContentType = fileContentType;
    }
    
    public String getFileUrl(){
    return fileUrl;
    }
    public void setFileUrl(String fileUrl) {
    this.fileUrl = fileUrl;
    }
    
    public void setImageData(String imgData){
        imageData=imgData;
    }
    public String getImageData(){
        // Returns a fixed error text instead of null when no image data was set.
        return(null==imageData)?"Error:- In Uploading Image ":imageData;
    }
    public void setImgFormat(String format){
        imgFormat=format;
    }
    public String getImgFormat(){
        // Defaults to png when no format was set.
        return(null==imgFormat)?"png":imgFormat;
    }
    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }
    public String getSpaceKey() {
        // Both branches return the field as it is, so this can return null; getPageTitle and
        // getPage behave the same way.
        return (null==spaceKey)?null:spaceKey;
    }
    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }
    public String getPageTitle() {
        return (null==pageTitle)?null:pageTitle;
    }
    public void setTest(String test){
        this.test=test;
    }
    public String getTest(){
        // Never returns null, so the view always has some text to show.
        return (null==test)?"No data":test;
    }
    public void setPage(Page page){
        this.page=page;
    }
    public Page getPage(){
        return (null==page)?null:page;
    }
    /**
     * execute and attachImage dereference pageManager, permissionManager and attachmentManager, so
     * these three must be injected before execute runs.
     */
    public void setAttachmentManager(AttachmentManager attachmentManager){
        this.attachmentManager=attachmentManager;
    }
    public void setPageManager(PageManager pageManager){
        this.pageManager=pageManager;
    }
    public void setSpaceManager(SpaceManager spaceManager){
        this.spaceManager=spaceManager;
    }
    public void setPermissionManager(PermissionManager permissionManager){
        this.permissionManager=permissionManager;
    }
    public void setSettingsManager(SettingsManager settingsManager){
        this.settingsManager=settingsManager;
    }
    public void setLanguageManager(LanguageManager languageManager){
        this.languageManager=languageManager;
    }
    public PageManager getPageManager(){
        return this.pageManager;
    }
    public PermissionManager getPermissionManager(){
        return this.permissionManager;
    }
    public AttachmentManager getAttachmentManager(){
        return this.attachmentManager;
    }
    public SettingsManager getSettingsManager(){
        return this.settingsManager;
    }
    
}
