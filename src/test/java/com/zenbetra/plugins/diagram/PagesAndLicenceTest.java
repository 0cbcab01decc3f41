/*
 * Checks, through the host, the page that holds the macro, the editor pages, and the two licence
 * pages. The editor pages hand their settings to the client as dt/dd pairs. editorValue pulls one
 * value out, so the tests can compare resource roots and attachment paths. Both licence managers
 * refuse, so the macro page shows the refusal and the licence pages show "Not licensed".
 */
package com.zenbetra.plugins.diagram;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenbetra.HostTestBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The page with the macro, the editor pages and the licence pages, through the host. */
public class PagesAndLicenceTest extends HostTestBase
{
    /** A value that an editor page hands to the editor client. */
    private static String editorValue(String page, String name)
    {
        // The name is used as a regular expression, and the lazy group stops at the first </dd>;
        // for example, "<dt>ds</dt><dd>zenbetra</dd>" gives "zenbetra". If no match is found, the
        // test fails with the whole page as its message.
        Matcher value = Pattern.compile("<dt>" + name + "</dt><dd>(.*?)</dd>").matcher(page);
        assertTrue(page, value.find());
        return value.group(1);
    }

    @Test
    public void pageWithTheMacroShowsTheLicenceRefusal() throws Exception
    {
        String page = new String(get("/wiki/display/ZEN/Diagrams", ADMIN).body(), UTF_8);

        assertTrue(page, page.contains("not licensed: There is no license certificate installed"));
        // Because rendering was refused, no Orders.png was attached to Diagrams (page 2).
        assertEquals(404, get("/wiki/download/attachments/2/Orders.png", ADMIN).statusCode());
    }

    @Test
    public void databaseEditorGetsTheDiagramPathAndDatasource() throws Exception
    {
        call("saveZenbetraApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Diagrams", "digName", "Orders", "digXML", "<orders/>");

        String page = call("openZenbetraDBApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Diagrams", "digName", "Orders",
                "digType", "Database", "ds", "zenbetra");

        assertEquals("/wiki/download/resources/com.zenbetra.integration.confluence:ZenbetraDBDiagram-key/resources", editorValue(page, "resourceRoot"));
        assertEquals("zenbetra", editorValue(page, "ds"));
        String path = editorValue(page, "attachedXMLDiagPath");
        // The page id comes from the editor page itself, and fetching the path returns the diagram
        // saved above.
        assertEquals("/wiki/download/attachments/" + editorValue(page, "pageId") + "/Orders.edl", path);
        assertTrue(new String(get(path, ADMIN).body(), UTF_8).contains("<orders/>"));
    }

    @Test
    public void guiEditorGetsTheDiagramPath() throws Exception
    {
        call("saveZenbetraApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Home", "digName", "Screen", "digXML", "<screen/>");

        String page = call("openZenbetraGuiApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Home", "digName", "Screen", "digType", "gui");

        assertEquals("/wiki/download/resources/com.zenbetra.integration.confluence:ZenbetraUIDiagram-key/resources", editorValue(page, "resourceRoot"));
        assertEquals("/wiki/download/attachments/1/Screen.edl", editorValue(page, "attachedXMLDiagPath"));
    }

    @Test
    public void diagramEditorTakesDatabaseOrGuiAndNothingElse() throws Exception
    {
        call("saveZenbetraApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Home", "digName", "Both", "digXML", "<both/>");
        // digType is left null here and filled in before each call.
        String[] fields = {"spaceKey", "ZEN", "pageTitle", "Home", "digName", "Both", "digType", null};

        fields[7] = "Database";
        String database = call("openZenbetraDiagramApp", ADMIN, fields);
        fields[7] = "gui";
        String gui = call("openZenbetraDiagramApp", ADMIN, fields);
        fields[7] = "chart";
        String other = call("openZenbetraDiagramApp", ADMIN, fields);

        // "Database" picks the dbconfluence plugin's resources and "gui" the confluence plugin's;
        // any other type, such as "chart", leaves both the resource root and the diagram path
        // empty.
        assertTrue(editorValue(database, "resourceRoot").endsWith("dbconfluence:ZenbetraDBDiagram-key/resources"));
        assertTrue(editorValue(gui, "resourceRoot").endsWith("confluence:ZenbetraUIDiagram-key/resources"));
        assertEquals("/wiki/download/attachments/1/Both.edl", editorValue(gui, "attachedXMLDiagPath"));
        assertEquals("", editorValue(other, "resourceRoot"));
        assertEquals("", editorValue(other, "attachedXMLDiagPath"));
    }

    @Test
    public void queryEditorGetsTheQueryPath() throws Exception
    {
        String page = call("openZenbetraDBQueryApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Queries", "digName", "orders");

        // The query editor points at the .qry file on Queries, page 3.
        assertEquals("/wiki/download/attachments/3/orders.qry", editorValue(page, "attachedXMLDiagPath"));
        assertTrue(editorValue(page, "resourceRoot").endsWith("ZenbetraDBQuery-key/resources"));
    }

    @Test
    public void licencePagesShowNameStateAndEula() throws Exception
    {
        String ui = call("zenbetraLicense", ADMIN);
        String db = call("zenbetraDBLicense", ADMIN);

        assertTrue(ui, ui.contains("<h1>Zenbetra UI Diagram</h1>"));
        // Each licence page names its own licence subject, ZenbetraUIDiagram or ZenbetraDBDiagram,
        // in the refusal, and links the EULA from its own plugin's resources.
        assertTrue(ui, ui.contains("Licence: Not licensed: There is no license certificate installed for 'ZenbetraUIDiagram'"));
        assertTrue(ui, ui.contains("/download/resources/com.zenbetra.integration.confluence:ZenbetraUIDiagram-key/eula.txt"));
        assertTrue(db, db.contains("<h1>Zenbetra DB Diagram</h1>"));
        assertTrue(db, db.contains("Licence: Not licensed: There is no license certificate installed for 'ZenbetraDBDiagram'"));
        assertTrue(db, db.contains("com.zenbetra.integration.dbconfluence:ZenbetraDBDiagram-key/eula.txt"));
    }
}
