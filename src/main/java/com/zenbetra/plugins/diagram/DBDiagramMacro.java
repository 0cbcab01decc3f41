/*
 * Renders a diagram macro on a Confluence page from a PNG image and an .edl XML attachment whose
 * file names are derived from the name parameter. When both attachments exist, the stored image is
 * emitted in a bordered table. When either is missing and the viewer may create attachments, it
 * draws a placeholder image, saves it together with a starter XML document as new attachment
 * versions, and emits the saved image. Users with that permission also get edit and remove links.
 * Per-render state (space key, title, page, page id, HTML buffers, sizes) lives in instance fields
 * that executeVerified writes and findDiagramHeightAndWidth reads, so the fields are shared by
 * every call on the same instance.
 */
package com.zenbetra.plugins.diagram;

import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.rpc.RemoteException;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import de.schlichtherle.license.LicenseManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import net.customware.license.confluence.LicensedBaseMacro;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.jfree.data.general.SeriesException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DBDiagramMacro extends LicensedBaseMacro
{
    /**
     * The managers below are set through the setters and used without null checks, so they must be
     * set before a render.
     */
    private SpaceManager spaceManager;
    protected PageManager pageManager = null;
    protected PermissionManager permissionManager = null;
    protected AttachmentManager attachmentManager = null;
    protected SettingsManager settingsManager = null;
    protected LanguageManager languageManager = null;
    /**
     * Reset at the start of each render's try block and returned at the end with buff appended, so
     * it carries only the current render's HTML.
     */
    StringBuffer finalBuff = new StringBuffer();
    private static final Logger log = Logger.getLogger(DBDiagramMacro.class);
    private static final RenderMode RENDER_MODE = RenderMode.suppress(256L);
    private static final String MACRO_BODY_TEMPLATE = "templates/ZenbetraDocumentation.vm";
    String imagePath = "";
    String spaceKey = "";
    String pageTitle = "";
    String pageId = "";
    /**
     * Set by executeVerified before it calls findDiagramHeightAndWidth, which reads the .edl
     * attachment from this page.
     */
    Page page = null;
    /**
     * Written by findDiagramHeightAndWidth from the stored XML, with values below 50 replaced by
     * 300.
     */
    public int digHeight = 300;
    public int digWidth = 300;
    /**
     * Overwritten on every render from the h and w parameters (defaults 400 and 600) and used to
     * size the image of an existing diagram.
     */
    public int macroHeight = 300;
    public int macroWidth = 300;
    /**
     * HTML for the current render; rebuilt in whichever branch runs, then copied into finalBuff.
     */
    StringBuffer buff = new StringBuffer();
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    private static final String BEFORE = "before";
    private static final String AFTER = "after";

    private static final String NEW = "new";
    private static final String REPLACE = "replace";
    private static final String KEEP = "keep";

    /**
     * Fallback pixel size for the generated placeholder and for the img width when a parameter is
     * zero or negative.
     */
    private static final int DEFAULT_WIDTH = 250;
    private static final int DEFAULT_HEIGHT = 100;

    private static final double DEFAULT_PIE_EXPLODE = 0.3;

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

    public LanguageManager getLanguageManager()
    {
        return languageManager;
    }

    public boolean isInline()
    {
        return false;
    }

    public boolean hasBody()
    {
        return true;
    }

    /**
     * The body is handed to the macro unrendered.
     */
    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }

    @Override
	protected LicenseManager createLicenseManager()
    {
        // Uses the same license manager source as ConfluenceLicenseAction.
        return ConfluenceLicenseHelper.getLicenseManager();
    }

    @Override
	protected String executeVerified(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        // Assumes the render context is a PageContext; any other context fails the cast.
        PageContext pageContext = (PageContext)renderContext;
        String rendered = null;
        // Lower-cases keys so Name, NAME and name all match the lookups below.
        parameters = toLowerCase(parameters);
        String diagName = "edhtiaDBMockup";
        String diagType = "ui";
        String datasourceName = "NA";
        String headerColor = "#f0f0f0";
        String borderColor = "#c0c0c0";
        if (parameters.containsKey("name"))
        {
            try
            {
                diagName = "" + parameters.get("name");
                // Spaces become underscores and a trailing underscore is added, e.g. "my db" gives
                // "my_db_". A space at index 0 does not trigger the replacement.
                if (diagName.indexOf(" ") > 0)
                {
                    String[] nameArray = diagName.split(" ");
                    String tmpName = "";
                    for (int itr = 0; itr < nameArray.length; itr++)
                    {
                        tmpName = tmpName + nameArray[itr] + "_";
                    }
                    diagName = tmpName;
                }
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            diagName = "edhtiaDBMockup";
        }
        if (parameters.containsKey("ds"))
        {
            try
            {
                // Encoded here so it can be appended raw to the editor URL later.
                datasourceName = URLEncoder.encode("" + parameters.get("ds"), "UTF-8");
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            datasourceName = "NA";
        }
        if (parameters.containsKey("h"))
        {
            try
            {
                // Digits pass through URL encoding unchanged, so "450" parses to 450; any value
                // that fails to parse falls back to 400.
                macroHeight = Integer.parseInt(URLEncoder.encode("" + parameters.get("h"), "UTF-8"));
            }
            catch (Exception e)
            {
                macroHeight = 400;
            }
        }
        else
        {
            macroHeight = 400;
        }
        if (parameters.containsKey("w"))
        {
            try
            {
                macroWidth = Integer.parseInt(URLEncoder.encode("" + parameters.get("w"), "UTF-8"));
            }
            catch (Exception e)
            {
                macroWidth = 600;
            }
        }
        else
        {
            macroWidth = 600;
        }
        if (parameters.containsKey("bordercolor"))
        {
            try
            {
                // Only supplied colours are encoded, e.g. "#ff0000" becomes "%23ff0000" in the
                // bordercolor attribute, while the default stays "#c0c0c0".
                borderColor = URLEncoder.encode(parameters.get("bordercolor").toString(), "UTF-8");
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            borderColor = "#c0c0c0";
        }
        if (parameters.containsKey("headercolor"))
        {
            try
            {
                headerColor = URLEncoder.encode(parameters.get("headercolor").toString(), "UTF-8");
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            headerColor = "#c0c0c0";
        }
        // For name "orders" the attachments are orders.png and orders.edl.
        String fileName = diagName + ".png";
        String xmlfileName = diagName + ".edl";
        spaceKey = pageContext.getSpaceKey();
        pageTitle = pageContext.getPageTitle();
        page = pageManager.getPage(spaceKey, pageTitle);
        // This single check decides both whether edit links are shown and whether missing
        // attachments may be generated.
        boolean hasPermission = this.permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.getUser(), page, Attachment.class);
        // The web app context path is prefixed to every download path and action URL below.
        BootstrapManager bootstrapManager = (BootstrapManager)ContainerManager.getInstance().getContainerContext().getComponent("bootstrapManager");
        String baseURL = bootstrapManager.getWebAppContextPath();
        try
        {
            String isZenbetraImage = isZenbetraImageAttached(renderContext, fileName);
            String isZenbetraDigXML = isZenbetraXMLAttached(renderContext, xmlfileName);
            Attachment att = this.attachmentManager.getAttachment(page, fileName);
            finalBuff = new StringBuffer();
            buff = new StringBuffer();
            // If either attachment is missing, control goes to the generating branch, which saves
            // both files again.
            if ((isZenbetraImage == "yes") && (isZenbetraDigXML == "yes"))
            {
                if (att != null)
                {
                    this.pageId = ("" + att.getContent().getId());
                    // Parses the stored .edl into digHeight and digWidth; the img below is sized
                    // from the h and w parameters instead.
                    findDiagramHeightAndWidth(xmlfileName);
                    int width = this.macroWidth;
                    int height = this.macroHeight;
                    // Only the width gets a fallback here; the height is emitted as parsed.
                    if (width <= 0)
                    {
                        width = DEFAULT_WIDTH;
                    }
                    this.buff = new StringBuffer();
                    this.buff.append("<table border='1' cellpadding='0' cellspacing='0' style='border-collapse: collapse' bordercolor='" + borderColor + "'>");
                    this.buff.append("<tr><td>");
                    this.buff.append("<img src=\"").append(baseURL + att.getDownloadPath()).append("\" " + "width=\"").append(width).append("\" " + "height=\"").append(height).append("\"/> </img>");
                    this.buff.append("</td></tr>");
                    this.buff.append("</table>");
                    if (hasPermission)
                    {
                        // Every variable part is URL-encoded here, except datasourceName, which
                        // was already encoded when it was read.
                        String editorURL = baseURL + "/plugins/zenbetra/openZenbetraDBApp.action?" + "digName=" + URLEncoder.encode(diagName, "UTF-8") + "&" + "spaceKey=" + URLEncoder.encode("" + this.spaceKey, "UTF-8") + "&" + "pageTitle=" + URLEncoder.encode("" + this.pageTitle, "UTF-8") + "&" + "requestFrom=" + "thirdPartyApp" + "&" + "pageId=" + URLEncoder.encode(this.pageId, "UTF-8") + "&" + "digType=" + "Database" + "&" + "ds=" + datasourceName;
                        String clientRemoveURL = baseURL + "/plugins/zenbetra/saveZenbetraApp.action?digXML='tester'";
                        this.buff.append("<br><span><a href=\"").append(editorURL).append("\">Edit Diagram</a>").append(" | <a href=\"").append(clientRemoveURL).append("\">Remove Diagram</a></span><br><br>");
                    }
                }
            }
            else if (hasPermission)
            {
                // Fixed at NEW, so the REPLACE branches below are not taken and an existing
                // attachment receives a new version rather than being deleted.
                String attachmentVersion = "NEW";
                // The format also sets the content type, but the file name always ends in .png.
                String imageFormat = getStringParameter(parameters, "imageformat", "png");
                BufferedImage image = generateImage(parameters, renderContext, body, rendered);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // If ImageIO has no writer for the format, nothing is written and size stays 0.
                ImageIO.write(image, imageFormat, outputStream);
                int size = outputStream.size();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                Attachment previousVersion = this.attachmentManager.getAttachment(page, fileName);
                Attachment newVersion = null;
                if ((previousVersion != null) && (REPLACE.equalsIgnoreCase(attachmentVersion)))
                {
                    log.warn("DELETE attachment (with all version): " + previousVersion);
                    this.attachmentManager.removeAttachmentFromServer(previousVersion);
                    previousVersion = null;
                }
                // For an existing attachment, the original object is updated as the new version,
                // and a clone keeps the old state so saveAttachment receives both.
                if (previousVersion != null)
                {
                    try
                    {
                        newVersion = previousVersion;
                        previousVersion = (Attachment)previousVersion.clone();
                    }
                    catch (CloneNotSupportedException cnse)
                    {
                        // Wrapped so it reaches the RemoteException handler below, which logs it.
                        throw new RemoteException(cnse);
                    }
                }
                else
                {
                    newVersion = new Attachment();
                    // A brand new attachment is registered on the page before it is saved.
                    page.addAttachment(newVersion);
                }
                newVersion.setContent(page);
                newVersion.setContentType("image/" + imageFormat);
                newVersion.setComment("");
                newVersion.setFileName(fileName);
                newVersion.setFileSize(size);
                this.attachmentManager.saveAttachment(newVersion, previousVersion, inputStream);
                Attachment newVersionXML = null;
                // The template is built twice, once for the stream to save and once to measure its
                // UTF-8 byte length for setFileSize.
                InputStream xmlInputStream = new ByteArrayInputStream(getZenbetraDigTemplatXML().getBytes("UTF-8"));
                ByteArrayOutputStream xmlOutputStream = new ByteArrayOutputStream();
                xmlOutputStream.write(getZenbetraDigTemplatXML().getBytes("UTF-8"));
                size = xmlOutputStream.size();
                Attachment previousVersionXML = this.attachmentManager.getAttachment(page, xmlfileName);
                if ((previousVersionXML != null) && (REPLACE.equalsIgnoreCase(attachmentVersion)))
                {
                    log.warn("DELETE attachment (with all version): " + previousVersionXML);
                    this.attachmentManager.removeAttachmentFromServer(previousVersionXML);
                    previousVersionXML = null;
                }
                if (previousVersionXML != null)
                {
                    try
                    {
                        newVersionXML = previousVersionXML;
                        previousVersionXML = (Attachment)previousVersionXML.clone();
                    }
                    catch (CloneNotSupportedException cnse)
                    {
                        throw new RemoteException(cnse);
                    }
                }
                else
                {
                    newVersionXML = new Attachment();
                    page.addAttachment(newVersionXML);
                }
                newVersionXML.setContent(page);
                newVersionXML.setContentType("text/xml");
                newVersionXML.setComment("");
                newVersionXML.setFileName(xmlfileName);
                newVersionXML.setFileSize(size);
                this.attachmentManager.saveAttachment(newVersionXML, previousVersionXML, xmlInputStream);

                // Re-read after saving to obtain its download path and owning content id.
                Attachment savedImage = this.attachmentManager.getAttachment(page, fileName);
                if (savedImage != null)
                {
                    this.pageId = ("" + savedImage.getContent().getId());
                    // Unlike the existing-diagram branch, this size comes from width and height
                    // (defaults 250 by 100). With lowerBound 0, width=0 passes here and is then
                    // turned into 250 below.
                    int width = getIntegerParameter(parameters, "width", DEFAULT_WIDTH, 0);
                    int height = getIntegerParameter(parameters, "height", DEFAULT_HEIGHT, 0);
                    if (width <= 0)
                    {
                        width = DEFAULT_WIDTH;
                    }
                    this.buff = new StringBuffer();
                    // No bordered table is emitted in this branch.
                    this.buff.append("<img src=\"").append(baseURL + savedImage.getDownloadPath()).append("\" " + "width=\"").append(width).append("\" " + "height=\"").append(height).append("\"/> </img>");
                    if (hasPermission)
                    {
                        String editorURL = baseURL + "/plugins/zenbetra/openZenbetraDBApp.action?" + "digName=" + URLEncoder.encode(diagName, "UTF-8") + "&" + "spaceKey=" + URLEncoder.encode("" + this.spaceKey, "UTF-8") + "&" + "pageTitle=" + URLEncoder.encode("" + this.pageTitle, "UTF-8") + "&" + "requestFrom=" + "thirdPartyApp" + "&" + "pageId=" + URLEncoder.encode(this.pageId, "UTF-8") + "&" + "digType=" + "Database" + "&" + "ds=" + datasourceName;
                        String clientRemoveURL = baseURL + "/plugins/zenbetra/saveZenbetraApp.action?digXML='tester'";
                        this.buff.append("<br><span><a href=\"").append(editorURL).append("\">Edit Diagram</a>").append(" | <a href=\"").append(clientRemoveURL).append("\">Remove Diagram</a></span><br><br>");
                    }
                }
            }
        }
        catch (ParseException exception)
        {
        }
        catch (SeriesException exception)
        {
        }
        catch (IOException exception)
        {
            log.error(exception.toString());
        }
        catch (RemoteException exception)
        {
            log.error(exception.toString());
        }
        // Runs after any caught exception as well, so a failed render returns the HTML appended up
        // to that point.
        this.finalBuff.append(this.buff.toString());
        return this.finalBuff.toString();
    }

    /**
     * Loads the .edl attachment of the page field, which executeVerified sets before calling this.
     * It parses the attachment with DOCTYPE declarations refused and keeps the h and w attributes
     * of the last page element. A value below 50 (including 0 when there is no page element)
     * becomes 300, e.g. h='600' stays 600 and h='40' gives 300. Any failure, such as a missing
     * attachment, missing attribute or non-numeric value, leaves both fields unchanged. The method
     * returns the XML text read so far, or "" if reading failed.
     */
    public String findDiagramHeightAndWidth(String xmlfileName)
    {
        String digXMLString = "";
        try
        {
            Attachment att = this.attachmentManager.getAttachment(page, xmlfileName);
            InputStream digXMLStream = att.getContentsAsStream();
            digXMLString = convertStreamToString(digXMLStream);
            DOMParser parser = new DOMParser();
            // attachment content is user-supplied; refuse DOCTYPE declarations and external entities
            parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            parser.parse(new InputSource(new StringReader(digXMLString)));
            Document dom = parser.getDocument();
            Element docEle = dom.getDocumentElement();
            NodeList nl = docEle.getElementsByTagName("page");
            int h = 0;
            int w = 0;
            if ((nl != null) && (nl.getLength() > 0))
            {
                // Each iteration overwrites h and w, so only the last page element counts; a
                // missing attribute reads as "" and makes parseInt throw.
                for (int i = 0; i < nl.getLength(); i++)
                {
                    Element el = (Element)nl.item(i);
                    h = Integer.parseInt("" + el.getAttribute("h"));
                    w = Integer.parseInt("" + el.getAttribute("w"));
                }
            }
            this.digHeight = (h < 50 ? 300 : h);
            this.digWidth = (w < 50 ? 300 : w);
        }
        catch (Exception e)
        {
        }
        return digXMLString;
    }

    /**
     * Decodes the stream as UTF-8 line by line and appends "\n" after each line, so line endings
     * become \n and a final newline is added even when the input had none. The stream is closed
     * even if reading fails, and null input yields "".
     */
    public String convertStreamToString(InputStream is)
            throws IOException
    {
        if (is != null)
        {
            StringBuilder sb = new StringBuilder();
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line).append("\n");
                }
            }
            finally
            {
                is.close();
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Returns the literal "yes" or "no", depending on whether the named attachment exists on the
     * page resolved from the render context rather than the page field.
     */
    protected String isZenbetraImageAttached(RenderContext renderContext, String fileName)
    {
        PageContext pageContext = (PageContext)renderContext;
        String spaceKey = pageContext.getSpaceKey();
        String pageTitle = pageContext.getPageTitle();
        Page page = this.pageManager.getPage(spaceKey, pageTitle);
        Attachment previousVersion = this.attachmentManager.getAttachment(page, fileName);
        if (previousVersion != null)
        {
            return "yes";
        }
        return "no";
    }

    /**
     * Same check as isZenbetraImageAttached, used for the .edl file name.
     */
    protected String isZenbetraXMLAttached(RenderContext renderContext, String fileName)
    {
        PageContext pageContext = (PageContext)renderContext;
        String spaceKey = pageContext.getSpaceKey();
        String pageTitle = pageContext.getPageTitle();
        Page page = this.pageManager.getPage(spaceKey, pageTitle);
        Attachment previousVersion = this.attachmentManager.getAttachment(page, fileName);
        if (previousVersion != null)
        {
            return "yes";
        }
        return "no";
    }

    /**
     * Builds the starter XML saved beside a new placeholder image. The current user's email, full
     * name and username are XML-escaped into single-quoted attributes, with empty strings for an
     * anonymous user. It declares one 600 by 600 Database page, which findDiagramHeightAndWidth
     * later reads back unchanged because both values are at least 50.
     */
    protected String getZenbetraDigTemplatXML()
    {
        User user = AuthenticatedUserThreadLocal.getUser();
        String email = user == null ? "" : StringEscapeUtils.escapeXml(user.getEmail());
        String fullName = user == null ? "" : StringEscapeUtils.escapeXml(user.getFullName());
        String name = user == null ? "" : StringEscapeUtils.escapeXml(user.getName());
        String template = "<plugin email='" + email + "' " + "fullName='" + fullName + "' " + "name='" + name + "'>" + "<AllComponentsSavingDataSet>" + "<com version='1.0'>" + "<page name='page1' unique_number='0' diagram_type='Database' " + "w='600' h='600' bgcolor='0xffffff'>" + "<elements></elements>" + "<bindings></bindings>" + "<tableDataset></tableDataset>" + "<Dataset></Dataset>" + "<GridDataset></GridDataset>" + "</page>" + "</com>" + "</AllComponentsSavingDataSet>" + "</plugin>";
        return template;
    }

    /**
     * Draws the placeholder image at the width and height parameters. A lowerBound of 1 replaces
     * zero or negative values with 250 and 100, and non-integers raise MacroException.
     */
    protected BufferedImage generateImage(Map parameters, RenderContext renderContext, String body, String rendered)throws ParseException, MacroException
    {
        int width = getIntegerParameter(parameters, "width", DEFAULT_WIDTH, 1);
        int height = getIntegerParameter(parameters, "height", DEFAULT_HEIGHT, 1);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.add(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
        hints.add(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT));
        hints.add(new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY));
        g2.setRenderingHints(hints);
        g2.setBackground(Color.red);
        // fillRect paints with the current colour, not with the background set above.
        g2.fillRect(0, 0, width, height);
        g2.setColor(Color.red);
        g2.setStroke(new BasicStroke(3.0F));
        g2.scale(1.0D, 1.0D);
        // The red border is drawn at the fixed 250 by 100 size, not at the image size, so on a
        // larger image it frames only the top-left area.
        g2.drawRect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        g2.drawString("Still you have not created any Diagram.", 25, 45);
        g2.drawString("Please click \"Edit Diagram\" Link bellow", 25, 60);
        g2.dispose();
        return image;
    }

    /**
     * Copies any Image into a new BufferedImage of the given type. The image must already be
     * loaded, because getWidth(null) and getHeight(null) return -1 otherwise and the constructor
     * rejects that.
     */
    public static BufferedImage bufferImage(Image image, int type)
    {
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        Graphics2D g = bufferedImage.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return bufferedImage;
    }

    /**
     * Parses through the Integer overload, then replaces any result below lowerBound with def. For
     * example, width=-5 with lowerBound 0 gives 250, a missing or empty value gives def, and a
     * non-integer throws MacroException.
     */
    protected int getIntegerParameter(Map parameters,String param,int def,int lowerBound)throws MacroException
    {
        int result = getIntegerParameter(parameters, param, new Integer(def)).intValue();
        if (result < lowerBound) {
            result = def;
        }
        return result;
    }

    /**
     * The parameter value must be a String; any other type fails the cast.
     */
    protected Integer getIntegerParameter(Map parameters,String param,Integer def)throws MacroException
    {
        Integer result = def;
        if (!StringUtils.isEmpty((String)parameters.get(param))) {
            try
            {
                result = new Integer((String)parameters.get(param));
            }
            catch (NumberFormatException exception)
            {
                throw new MacroException("Invalid " + param + " parameter.  It must be an integer.");
            }
        }
        return result;
    }

    /**
     * Missing or empty values fall back to def.
     */
    protected String getStringParameter(Map parameters,String param,String def)
    {
        String result = def;
        if (!StringUtils.isEmpty((String)parameters.get(param))) {
            result = (String)parameters.get(param);
        }
        return result;
    }

    /**
     * Wraps the message in wiki warning macro markup titled for this macro.
     */
    protected String getErrorPanel(String message)
    {
        return "{warning:title=Diagram macro: Error with Diagram}" + message + "{warning}";
    }

    /**
     * Copies into a new HashMap with lower-cased String keys. When two keys differ only in case,
     * whichever the iteration reaches last wins.
     */
    protected Map toLowerCase(Map params)
    {
        Map lcParams = new HashMap();
        Iterator i = params.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry e = (Map.Entry)i.next();
            lcParams.put(((String)e.getKey()).toLowerCase(), e.getValue());
        }
        return lcParams;
    }

    /**
     * Only the literal opposite of def, compared case-insensitively, flips the result. For
     * example, with def=true, "FALSE" gives false, while "no" or "0" give true; null gives def.
     */
    protected boolean getBooleanParameter(Map parameters,String param,boolean def)
    {
        String value = (String)parameters.get(param);
        boolean result;
        if (value != null) {
            result = value.equalsIgnoreCase(def ? "false" : "true") ? !def : def;
        } else {
            result = def;
        }
        return result;
    }
}
