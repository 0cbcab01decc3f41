// Stand-in host (not the wiki server), for running the plugin without it: embedded Tomcat serves the macro and
// the actions of the plugin descriptor (atlassian-plugin.xml) as the wiki server would, on the stand-ins of
// stubs/java, with the users, spaces, pages, attachments and datasources of a settings file
// (stubs/sample-settings.properties is one).
package stubhost;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.SessionMap;
import com.opensymphony.webwork.views.velocity.WebWorkVelocityContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.util.LocalizedTextUtil;
import com.opensymphony.xwork.util.OgnlValueStack;

import java.beans.Introspector;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host extends HttpServlet
{
    /**
     * Matches only a macro tag with no body: a name, then an optional colon and parameters up to
     * the first closing brace. Unlike the wiki, a closing tag is not paired with its opening tag,
     * so each tag of a body macro runs on its own and the text between them stays in the page as
     * plain text.
     */
    private static final Pattern MACRO = Pattern.compile("\\{([\\w-]+):?([^}]*)\\}");

    private final ContainerManager.ContainerContext container = ContainerManager.getInstance().getContainerContext();
    private final PageManager pageManager = new PageManager();
    private final SpaceManager spaceManager = new SpaceManager();
    private final AttachmentManager attachmentManager = new AttachmentManager();
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> macros = new HashMap<String, String>();
    private final Map<String, Element> actions = new HashMap<String, Element>();
    private final VelocityEngine velocity = new VelocityEngine();

    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/sample-settings.properties"))
        {
            settings.load(in);
        }
        Tomcat tomcat = start(settings);
        System.out.println("Serving on http://localhost:" + tomcat.getConnector().getLocalPort() + settings.getProperty("context", ""));
        tomcat.getServer().await();
    }

    /** Starts the host with these settings; port 0 takes a free port. */
    public static Tomcat start(Properties settings) throws Exception
    {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("stubhost").toString());
        tomcat.setPort(Integer.parseInt(settings.getProperty("port", "8090")));
        tomcat.getConnector();
        tomcat.enableNaming();
        String contextPath = settings.getProperty("context", "");
        Context context = tomcat.addContext(contextPath, null);
        context.setParentClassLoader(Host.class.getClassLoader());
        Host host = new Host(settings, contextPath);
        for (String key : settings.stringPropertyNames())
        {
            if (key.startsWith("datasource."))
            {
                String[] source = settings.getProperty(key).split("\\|", 3);
                ContextResource resource = new ContextResource();
                resource.setName("jdbc/" + key.substring("datasource.".length()));
                resource.setType(DataSource.class.getName());
                resource.setProperty("factory", BasicDataSourceFactory.class.getName());
                resource.setProperty("url", source[0]);
                resource.setProperty("username", source[1]);
                resource.setProperty("password", source[2]);
                context.getNamingResources().addResource(resource);
            }
        }
        Tomcat.addServlet(context, "host", host);
        context.addServletMappingDecoded("/", "host");
        tomcat.start();
        return tomcat;
    }

    private Host(Properties settings, String contextPath) throws Exception
    {
        container.setComponent("pageManager", pageManager);
        container.setComponent("spaceManager", spaceManager);
        container.setComponent("attachmentManager", attachmentManager);
        container.setComponent("permissionManager", new PermissionManager());
        container.setComponent("bootstrapManager", new BootstrapManager(contextPath));
        for (String key : settings.stringPropertyNames())
        {
            if (key.startsWith("user."))
            {
                String[] user = settings.getProperty(key).split("\\|", 3);
                String name = key.substring("user.".length());
                users.put(name, new User(name, user[1], user[2]));
                passwords.put(name, user[0]);
            }
            else if (key.startsWith("space."))
            {
                String spaceKey = key.substring("space.".length());
                Space space = spaceManager.createSpace(spaceKey, settings.getProperty(key));
                for (String title : settings.getProperty("pages." + spaceKey, "").split("\\|"))
                {
                    pageManager.createPage(space, title, settings.getProperty("body." + spaceKey + "." + title, ""));
                }
            }
        }
        for (String key : settings.stringPropertyNames())
        {
            if (key.startsWith("attachment."))
            {
                String[] place = key.split("\\.", 4);
                Attachment attachment = new Attachment();
                pageManager.getPage(place[1], place[2]).addAttachment(attachment);
                attachment.setFileName(place[3]);
                attachment.setContentType(URLConnection.guessContentTypeFromName(place[3]));
                try (InputStream data = new FileInputStream(settings.getProperty(key)))
                {
                    attachmentManager.saveAttachment(attachment, null, data);
                }
            }
        }
        readDescriptor();
        velocity.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
        velocity.init();
    }

    private void readDescriptor() throws Exception
    {
        Document descriptor;
        try (InputStream in = Host.class.getResourceAsStream("/atlassian-plugin.xml"))
        {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        NodeList resources = descriptor.getElementsByTagName("resource");
        for (int i = 0; i < resources.getLength(); i++)
        {
            Element resource = (Element) resources.item(i);
            if ("i18n".equals(resource.getAttribute("type")))
            {
                LocalizedTextUtil.addDefaultResourceBundle(resource.getAttribute("location"));
            }
        }
        NodeList macroList = descriptor.getElementsByTagName("macro");
        for (int i = 0; i < macroList.getLength(); i++)
        {
            Element macro = (Element) macroList.item(i);
            macros.put(macro.getAttribute("name"), macro.getAttribute("class"));
        }
        NodeList actionList = descriptor.getElementsByTagName("action");
        for (int i = 0; i < actionList.getLength(); i++)
        {
            Element action = (Element) actionList.item(i);
            String namespace = ((Element) action.getParentNode()).getAttribute("namespace");
            actions.put(namespace + "/" + action.getAttribute("name") + ".action", action);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String auth = request.getHeader("Authorization");
        User user = null;
        if (auth != null && auth.startsWith("Basic "))
        {
            String[] login = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            user = users.get(login[0]);
            if (user == null || login.length < 2 || !passwords.get(login[0]).equals(login[1]))
            {
                response.setHeader("WWW-Authenticate", "Basic realm=\"stand-in host\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        AuthenticatedUserThreadLocal.setUser(user);
        String path = request.getServletPath();
        try
        {
            if (path.startsWith("/download/attachments/"))
            {
                download(path.substring("/download/attachments/".length()).split("/", 2), response);
            }
            else if (path.startsWith("/display/"))
            {
                display(path.substring("/display/".length()).split("/", 2), response);
            }
            else if (actions.containsKey(path))
            {
                runAction(actions.get(path), request, response);
            }
            else
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
        finally
        {
            AuthenticatedUserThreadLocal.setUser(null);
            ActionContext.setContext(null);
        }
    }

    private void download(String[] pageAndFile, HttpServletResponse response) throws IOException
    {
        Page page = pageManager.getPage(Long.parseLong(pageAndFile[0]));
        Attachment attachment = page == null || pageAndFile.length < 2 ? null : attachmentManager.getAttachment(page, pageAndFile[1]);
        if (attachment == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType(attachment.getContentType());
        IOUtils.copy(attachment.getContentsAsStream(), response.getOutputStream());
    }

    private void display(String[] spaceAndTitle, HttpServletResponse response) throws Exception
    {
        Page page = spaceAndTitle.length < 2 ? null : pageManager.getPage(spaceAndTitle[0], spaceAndTitle[1]);
        if (page == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Matcher macro = MACRO.matcher(page.getBodyAsString());
        StringBuffer body = new StringBuffer();
        while (macro.find())
        {
            String rendered = macro.group();
            if (macros.containsKey(macro.group(1)))
            {
                Map<String, String> parameters = new HashMap<String, String>();
                for (String parameter : macro.group(2).split("\\|"))
                {
                    String[] keyValue = parameter.split("=", 2);
                    if (keyValue.length == 2)
                    {
                        parameters.put(keyValue[0], keyValue[1]);
                    }
                }
                Object instance = create(macros.get(macro.group(1)));
                try
                {
                    // The macro always gets an empty body, and it is called by reflection through
                    // its execute signature rather than through a macro interface.
                    rendered = (String) instance.getClass().getMethod("execute", Map.class, String.class, RenderContext.class)
                            .invoke(instance, parameters, "", new PageContext(page));
                }
                catch (InvocationTargetException e)
                {
                    rendered = "Macro error: " + e.getCause().getMessage();
                }
            }
            macro.appendReplacement(body, Matcher.quoteReplacement(rendered));
        }
        macro.appendTail(body);
        response.setContentType("text/html;charset=UTF-8");
        // Text outside the macros is sent as it stands, whereas the wiki would first render its
        // markup to HTML.
        response.getOutputStream().write(("<html><head><title>" + page.getTitle() + "</title></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void runAction(Element declaration, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Action action = (Action) create(declaration.getAttribute("class"));
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet())
        {
            String name = parameter.getKey();
            try
            {
                // Only setters that take one String get a value, and it is always the first of the
                // parameter's values; WebWork's parameters interceptor instead sets properties
                // through OGNL, converting types and handling arrays and nested names.
                action.getClass().getMethod("set" + name.substring(0, 1).toUpperCase() + name.substring(1), String.class)
                        .invoke(action, parameter.getValue()[0]);
            }
            catch (NoSuchMethodException | StringIndexOutOfBoundsException e)
            {
                // not a property of this action
            }
        }
        OgnlValueStack stack = new OgnlValueStack();
        stack.push(action);
        ActionContext context = new ActionContext(stack.getContext());
        context.setValueStack(stack);
        context.setLocale(request.getLocale());
        context.setParameters(request.getParameterMap());
        context.setSession(new SessionMap(request));
        ActionContext.setContext(context);
        ServletActionContext.setRequest(request);
        ServletActionContext.setResponse(response);
        // execute is called directly, without the interceptor stack that WebWork would run around
        // it, so validation and the other interceptors declared for the action do not apply.
        String result = action.execute();
        NodeList results = declaration.getElementsByTagName("result");
        // The text of every matching result is merged as a Velocity template from the classpath
        // whatever its result type, so redirect and other result types in the descriptor are not
        // honoured; the loop stops once the response is committed.
        for (int i = 0; i < results.getLength() && !response.isCommitted(); i++)
        {
            Element view = (Element) results.item(i);
            if (view.getAttribute("name").equals(result))
            {
                WebWorkVelocityContext velocityContext = new WebWorkVelocityContext(stack);
                velocityContext.put("action", action);
                velocityContext.put("htmlUtil", new StringEscapeUtils());
                StringWriter page = new StringWriter();
                velocity.mergeTemplate(view.getTextContent().trim(), "UTF-8", velocityContext, page);
                if (response.getContentType() == null)
                {
                    response.setContentType("text/html");
                }
                response.setCharacterEncoding("UTF-8");
                response.getOutputStream().write(page.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Creates a plugin class and hands it the components whose names its setters carry, as the wiki autowires. */
    private Object create(String className) throws Exception
    {
        Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
        for (Method setter : instance.getClass().getMethods())
        {
            if (setter.getName().startsWith("set") && setter.getParameterCount() == 1)
            {
                Object component = container.getComponent(Introspector.decapitalize(setter.getName().substring(3)));
                if (setter.getParameterTypes()[0].isInstance(component))
                {
                    setter.invoke(instance, component);
                }
            }
        }
        return instance;
    }
}
