/*
 * Returns diagram XML that was copied earlier in the user's session so the client can paste it,
 * and wraps posted diagram XML with the current user's identity. execute sets XML reply headers
 * and calls pastDiagramXML, which copies the session attribute copiedData into test.
 * getCopiedDigXML builds a plugin element whose attributes carry the user's escaped email, full
 * name and user name, with copiedDigXML as its content. Exceptions in execute are stored in test,
 * so the action always returns success.
 */
package com.zenbetra.core.clientapi.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.importexport.resource.ExportDownloadResourceManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.persistence.dao.SessionDraftDao;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;

import java.text.ParseException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClientPastDiagramAction extends ConfluenceActionSupport{
    protected String copiedDigXML;
    protected String spaceKey;
    protected String pageTitle;
    protected String digName;
    private SpaceManager spaceManager;
    protected PageManager pageManager=null;
    protected PermissionManager permissionManager=null;
    protected AttachmentManager attachmentManager=null;
    protected SessionDraftDao confSession=null;
    protected SettingsManager settingsManager=null;
    protected LanguageManager languageManager=null;
    private ExportDownloadResourceManager exportDownloadResourceManager;
    StringBuffer buff=new StringBuffer();
    private static final String REPLACE = "replace";
    private final static String NEW = "new";
    Page page=null;
    String test=" Default ";
    private static final Logger log = Logger.getLogger(ClientPastDiagramAction.class);
    public void setDigName(String digName){
        this.digName=digName;
    }
    public String getDigName(){
        return digName;
    }
    public void setCopiedDigXML(String copiedDigXML){
        this.copiedDigXML=copiedDigXML;
    }
    /**
     * Calls methods on the current user directly, so it needs a logged-in user for the call to
     * succeed.
     */
    public String getCopiedDigXML(){
        User user = AuthenticatedUserThreadLocal.getUser();
        // Escaping stops quotes and ampersands in user details from breaking the single-quoted
        // attributes; for example, O'Brien becomes O&apos;Brien.
        String email = StringEscapeUtils.escapeXml(user.getEmail());
        String fullName = StringEscapeUtils.escapeXml(user.getFullName());
        String name = StringEscapeUtils.escapeXml(user.getName());
        // copiedDigXML goes in as element content without escaping, so the wrapper parses only if
        // that text is well-formed XML itself; a fixed placeholder is used when it is null.
        String tmpDigXML=(null==copiedDigXML)?"No XML Present":copiedDigXML;
        String plugin="<plugin email='"+email+"' fullName='"+fullName+"' name='"+name+"'>"+tmpDigXML+"</plugin>";
        return plugin;
    }
    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }
    public String getSpaceKey() {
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
        return (null==test)?"No data":test;
    }
    public void setPage(Page page){
        this.page=page;
    }
    public Page getPage(){
        return (null==page)?null:page;
    }
    /**
     * The headers ask caches to revalidate and type the reply as XML; any failure in
     * pastDiagramXML ends up as text in test.
     */
    public String execute() {
        try{
            HttpServletRequest request = ServletActionContext.getRequest();
            HttpServletResponse response = ServletActionContext.getResponse();
            response.setHeader("Cache-Control", "cache, must-revalidate");
            response.setHeader("Pragma", "public");
            response.setContentType("text/xml");
            pastDiagramXML(request,response);
        }catch(Exception e){
            test = "Error:- "+e.toString();
        }
        return "success";
    }
    protected void pastDiagramXML(HttpServletRequest request, HttpServletResponse response) throws java.text.ParseException, MacroException {
        // getSession(true) creates a session when none exists, so a first request finds no
        // copiedData; concatenating with "" then turns the missing value into the text "null".
        HttpSession session = request.getSession(true);
        test = session.getValue("copiedData")+"";
        
    }
    /**
     * Returns the map's value for param when it is a non-empty string, otherwise def; for example,
     * a missing key with def "x" gives "x". A value that is not a String makes the cast throw
     * ClassCastException.
     */
    protected String getStringParameter(Map parameters, String param, String def) {
        String result = def;
        if (!StringUtils.isEmpty((String)parameters.get(param)))
            result = (String)parameters.get(param);
        return result;
    }
    /**
     * Injected managers are stored for access through the matching getters; the paste flow in
     * execute uses none of them.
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
