/*
 * Tests the macro directly, without a host, using in-memory page, attachment and permission
 * managers and a thread-local current user. execute goes through the licence check and, with no
 * certificate installed, renders the refusal. executeVerified renders without that check. On the
 * first render it attaches a placeholder image and a diagram template, and later renders show the
 * diagram table. setUp runs before each test and creates a page, but the managers and macro are
 * also new per test instance under JUnit, so no attachments carry over.
 */
package com.zenbetra.plugins.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

public class DBDiagramMacroTest
{
    private final PageManager pageManager = new PageManager();
    private final AttachmentManager attachmentManager = new AttachmentManager();
    private final DBDiagramMacro macro = new DBDiagramMacro();
    private final Map<String, String> parameters = new HashMap<String, String>();
    private Page page;

    @Before
    public void setUp()
    {
        // Registers a bootstrap manager with context "/wiki" in the container; the rendered links
        // take it as their prefix, as in "/wiki/download/attachments/<id>/Orders.png".
        ContainerManager.getInstance().getContainerContext().setComponent("bootstrapManager", new BootstrapManager("/wiki"));
        // The title holds a space and "&", so the edit link must encode it as "Tables+%26+Keys".
        page = pageManager.createPage(new Space("ZEN", "Zenbetra"), "Tables & Keys", "");
        macro.setPageManager(pageManager);
        macro.setAttachmentManager(attachmentManager);
        macro.setPermissionManager(new PermissionManager());
        // The angle brackets in the full name must come out escaped in the template, as "Ada
        // &lt;Admin&gt;".
        AuthenticatedUserThreadLocal.setUser(new User("ada", "Ada <Admin>", "ada@example.com"));
        parameters.put("name", "Orders");
        // h and w come back as the table image's height="320" and width="480".
        parameters.put("h", "320");
        parameters.put("w", "480");
    }

    @Test
    public void withoutLicenceTheMacroRefusesAndAttachesNothing() throws Exception
    {
        String rendered = macro.execute(parameters, "", new PageContext(page));

        assertTrue(rendered, rendered.contains("no license certificate installed"));
        assertTrue(attachmentManager.getLatestVersionsOfAttachments(page).isEmpty());
    }

    @Test
    public void firstRenderAttachesPlaceholderAndTemplateThenShowsTheTable() throws Exception
    {
        // Orders.png does not exist yet, so this render attaches a PNG and Orders.edl and answers
        // an image that links to the database editor.
        String first = macro.executeVerified(parameters, "", new PageContext(page));

        String download = "/wiki/download/attachments/" + page.getId() + "/Orders.png";
        assertTrue(first, first.startsWith("<img src=\"" + download + "\""));
        assertTrue(first, first.contains("openZenbetraDBApp.action?digName=Orders&spaceKey=ZEN&pageTitle=Tables+%26+Keys&"));
        assertEquals("image/png", attachmentManager.getAttachment(page, "Orders.png").getContentType());
        String template = IOUtils.toString(attachmentManager.getAttachment(page, "Orders.edl").getContentsAsStream(), "UTF-8");
        assertTrue(template, template.startsWith("<plugin email='ada@example.com' fullName='Ada &lt;Admin&gt;' name='ada'>"));

        // The attachments now exist, so the second render shows the table instead.
        String second = macro.executeVerified(parameters, "", new PageContext(page));

        assertTrue(second, second.startsWith("<table border='1'"));
        assertTrue(second, second.contains("<img src=\"" + download + "\" width=\"480\" height=\"320\"/>"));
        assertTrue(second, second.contains("pageTitle=Tables+%26+Keys"));
    }

    @Test
    public void anonymousUserGetsNoEditLinks() throws Exception
    {
        macro.executeVerified(parameters, "", new PageContext(page));
        // Clearing the user after the attachments exist shows the table without edit links.
        AuthenticatedUserThreadLocal.setUser(null);

        String rendered = macro.executeVerified(parameters, "", new PageContext(page));

        assertTrue(rendered, rendered.startsWith("<table"));
        assertFalse(rendered, rendered.contains("Edit Diagram"));
    }

    @Test
    public void anonymousFirstRenderAttachesOnlyWhereAnonymousMayAttach() throws Exception
    {
        AuthenticatedUserThreadLocal.setUser(null);

        // With no user and the default permission manager, the first render answers empty and
        // attaches nothing.
        assertEquals("", macro.executeVerified(parameters, "", new PageContext(page)));
        assertTrue(attachmentManager.getLatestVersionsOfAttachments(page).isEmpty());

        // This override grants create permission to anyone, a null user included; the template
        // then carries empty email, fullName and name.
        macro.setPermissionManager(new PermissionManager()
        {
            @Override
            public boolean hasCreatePermission(User user, Object container, Class typeToCreate)
            {
                return true;
            }
        });
        macro.executeVerified(parameters, "", new PageContext(page));

        String template = IOUtils.toString(attachmentManager.getAttachment(page, "Orders.edl").getContentsAsStream(), "UTF-8");
        assertTrue(template, template.startsWith("<plugin email='' fullName='' name=''>"));
    }
}
