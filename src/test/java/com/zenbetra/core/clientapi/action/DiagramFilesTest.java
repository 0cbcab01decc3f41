/*
 * Drives the plugin's file actions through the running host. It covers saving and reading diagram
 * XML, a page's default diagram, custom components, component documents, the copied diagram held
 * in the session, and query files. Most tests call an action as admin and again with no user.
 * Reads with no user answer an empty string, and writes with no user answer a permission error and
 * leave nothing readable. All tests share one host per class, so data one test stores is visible
 * to the tests that run after it.
 */
package com.zenbetra.core.clientapi.action;

import static org.junit.Assert.assertEquals;

import com.zenbetra.HostTestBase;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Diagram, component and document files, through the host. */
public class DiagramFilesTest extends HostTestBase
{
    /**
     * Diagram reads answer the XML wrapped in this element, which is built from the admin's email,
     * full name and login name, so the expected answer is USER + xml + "</plugin>".
     */
    private static final String USER = "<plugin email='ada@example.com' fullName='Ada Admin' name='admin'>";

    /**
     * Reads the diagram digName from the given page in space ZEN, as the given user.
     */
    private static String diagram(String user, String page, String name) throws Exception
    {
        return call("getZenbetraDiagramXML", user, "spaceKey", "ZEN", "pageTitle", page, "digName", name);
    }

    @Test
    public void savedDiagramIsReadBackAndASecondSaveReplacesIt() throws Exception
    {
        assertEquals("success", call("saveZenbetraApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Diagrams", "digName", "Shop", "digXML", "<v1/>"));
        assertEquals(USER + "<v1/></plugin>", diagram(ADMIN, "Diagrams", "Shop"));

        // A second save under the same space, page and name replaces the content, so the read
        // below shows only <v2/>.
        call("saveZenbetraApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Diagrams", "digName", "Shop", "digXML", "<v2/>");

        assertEquals(USER + "<v2/></plugin>", diagram(ADMIN, "Diagrams", "Shop"));
        // The same diagram read with no user answers an empty string rather than an error text.
        assertEquals("", diagram(ANONYMOUS, "Diagrams", "Shop"));
    }

    @Test
    public void anonymousSaveGetsThePermissionErrorAndStoresNothing() throws Exception
    {
        String answer = call("saveZenbetraApp", ANONYMOUS, "spaceKey", "ZEN", "pageTitle", "Diagrams", "digName", "Anon", "digXML", "<a/>");

        assertEquals("Permission Error:- Donot have Permission to Save Diagram", answer);
        // An admin read of "Anon" answers empty, which shows the refused save stored nothing.
        assertEquals("", diagram(ADMIN, "Diagrams", "Anon"));
    }

    @Test
    public void openDiagramReadsThePagesDefaultDiagram() throws Exception
    {
        // Saving under the name "zenbetraDiagram" makes this the page's default, which
        // openZenbetraDiagram reads without being given a digName.
        call("saveZenbetraApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Queries", "digName", "zenbetraDiagram", "digXML", "<default/>");

        assertEquals(USER + "<default/></plugin>", call("openZenbetraDiagram", ADMIN, "spaceKey", "ZEN", "pageTitle", "Queries"));
        assertEquals("", call("openZenbetraDiagram", ANONYMOUS, "spaceKey", "ZEN", "pageTitle", "Queries"));
    }

    @Test
    public void customComponentIsAddedOnceReadAndRemovedByAUserOnly() throws Exception
    {
        String[] add = {"spaceKey", "ZEN", "pageTitle", "ComponentLibrary", "cname", "Button", "digXML", "<button/>"};
        String[] read = {"spaceKey", "ZEN", "pageTitle", "ComponentLibrary", "digName", "Button"};
        String[] remove = {"spaceKey", "ZEN", "pageTitle", "ComponentLibrary", "compAttachName", "Button.edl"};

        // The answer is "no" when the component name is still free; the second add, below, answers
        // "yes", and the later read still gives <button/>, so a taken name is not overwritten.
        assertEquals("<status><comp_name>no</comp_name></status>", call("addZenbetraCustomComponent", ADMIN, add));
        add[7] = "<other/>";
        assertEquals("<status><comp_name>yes</comp_name></status>", call("addZenbetraCustomComponent", ADMIN, add));
        assertEquals("<button/>", call("getZenbetraCustomCompXML", ADMIN, read));
        assertEquals("", call("getZenbetraCustomCompXML", ANONYMOUS, read));
        // A fresh name lets the read below prove the anonymous add stored nothing; reusing
        // "Button" would find the admin's copy.
        add[5] = "Stranger";
        assertEquals("Permission Error:- Donot have Permission to Add Component", call("addZenbetraCustomComponent", ANONYMOUS, add));
        assertEquals("", call("getZenbetraCustomCompXML", ADMIN, "spaceKey", "ZEN", "pageTitle", "ComponentLibrary", "digName", "Stranger"));

        // Removal names the attachment file, with its ".edl" extension, not the component name;
        // the anonymous attempt leaves the component readable.
        assertEquals("Permission Error:- Donot have Permission to Remove Component", call("removeZenbetraCustomComp", ANONYMOUS, remove));
        assertEquals("<button/>", call("getZenbetraCustomCompXML", ADMIN, read));
        assertEquals("remove Component Button.edl", call("removeZenbetraCustomComp", ADMIN, remove));
        assertEquals("", call("getZenbetraCustomCompXML", ADMIN, read));
    }

    @Test
    public void componentWithoutXMLAnswersThePageId() throws Exception
    {
        // Without digXML, the add answers only a page id: 4, the same id the image tests download
        // ComponentLibrary's attachments from.
        assertEquals("<status><createdPageId>4</createdPageId></status>",
                call("addZenbetraCustomComponent", ADMIN, "spaceKey", "ZEN", "pageTitle", "ComponentLibrary", "cname", "Empty"));
    }

    @Test
    public void componentDocumentIsSavedAndReadBack() throws Exception
    {
        call("saveZenbetraCompDoc", ADMIN, "spaceKey", "ZEN", "pageTitle", "Diagrams", "digName", "Shop", "digXML", "<compDoc>orders</compDoc>");

        assertEquals("<compDoc>orders</compDoc>", call("getZenbetraCompDoc", ADMIN, "spaceKey", "ZEN", "pageTitle", "Diagrams", "digName", "Shop"));
        assertEquals("", call("getZenbetraCompDoc", ANONYMOUS, "spaceKey", "ZEN", "pageTitle", "Diagrams", "digName", "Shop"));
    }

    @Test
    public void copiedDiagramIsPastedInTheSameSession() throws Exception
    {
        // No space or page is sent; the copied XML lives in the host session kept by the shared
        // client's cookies, and the paste reads it back from there.
        call("saveZenbetraCopiedDiagram", ADMIN, "copiedDigXML", "<copied/>");

        assertEquals("<copied/>", call("pastZenbetraDiagram", ADMIN));
    }

    @Test
    public void removeDiagramWrapsTheXMLInTheUsersDetails() throws Exception
    {
        // The answer is the posted XML wrapped in the same user element as a diagram read.
        assertEquals(USER + "<gone/></plugin>", call("removeZenbetraDiagram", ADMIN, "digXML", "<gone/>"));
    }

    @Test
    public void queryFileIsRead() throws Exception
    {
        // The expected text is trimmed to match how call trims the host's answer.
        String query = new String(Files.readAllBytes(Paths.get("stubs/orders.qry")), "UTF-8").trim();

        assertEquals(query, call("getZenbetraQueryExeDiagramXML", ADMIN, "spaceKey", "ZEN", "pageTitle", "Queries", "digName", "orders"));
        assertEquals("", call("getZenbetraQueryExeDiagramXML", ANONYMOUS, "spaceKey", "ZEN", "pageTitle", "Queries", "digName", "orders"));
    }
}
