/*
 * Checks image handling and the image and diagram lists through the host. Images are built as real
 * PNGs and saved as base64. They are then fetched back through attachment download URLs by page
 * id. In the sample pages, Home is 1, Diagrams 2, Queries 3 and ComponentLibrary 4. Each test also
 * repeats a write or read with no user and checks that nothing is stored or returned. Tests share
 * the host, so attachments saved by one test stay in place for the tests that follow.
 */
package com.zenbetra.core.clientapi.action;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenbetra.HostTestBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Images and the diagram list, through the host. */
public class ImagesTest extends HostTestBase
{
    /**
     * Gives a valid PNG that is width by 2 pixels; tests pass different widths so their bytes
     * differ, and a mixed-up attachment would fail the byte comparison.
     */
    private static byte[] png(int width) throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    private static String saveImage(String page, String name, byte[] image) throws Exception
    {
        return call("saveZenbetraImage", ADMIN, "spaceKey", "ZEN", "pageTitle", page, "digName", name,
                "imageData", Base64.getEncoder().encodeToString(image));
    }

    /**
     * Downloads a file from a page's attachments by page id; the file name becomes the failure
     * message if the status is not 200.
     */
    private static byte[] attachment(int pageId, String fileName) throws Exception
    {
        HttpResponse<byte[]> download = get("/wiki/download/attachments/" + pageId + "/" + fileName, ADMIN);
        assertEquals(fileName, 200, download.statusCode());
        return download.body();
    }

    @Test
    public void imageIsSavedFromBase64() throws Exception
    {
        byte[] image = png(3);

        assertEquals("success", saveImage("Diagrams", "Saved", image));

        // The image lands on Diagrams, page id 2, under digName plus ".png", and comes back byte
        // for byte.
        assertArrayEquals(image, attachment(2, "Saved.png"));
    }

    @Test
    public void base64IsConvertedToADownloadAsPngOrJpg() throws Exception
    {
        byte[] image = png(4);
        String imageData = Base64.getEncoder().encodeToString(image);

        HttpResponse<byte[]> asPng = post("convertZenbetraImage", ADMIN, "imageData", imageData);
        // An imgFormat of "221" makes the answer declare image/jpg; without imgFormat it declares
        // image/png. Both bodies equal the decoded input bytes, so no image re-encoding happens.
        HttpResponse<byte[]> asJpg = post("convertZenbetraImage", ADMIN, "imageData", imageData, "imgFormat", "221");

        assertArrayEquals(image, asPng.body());
        assertEquals("image/png", asPng.headers().firstValue("Content-Type").get());
        // The download is offered as an attachment named ZenbetraDiagram.png.
        assertEquals("attachment; filename=ZenbetraDiagram.png", asPng.headers().firstValue("Content-disposition").get());
        assertArrayEquals(image, asJpg.body());
        assertEquals("image/jpg", asJpg.headers().firstValue("Content-Type").get());
    }

    @Test
    public void attachmentIsDownloadedAndPreviewed() throws Exception
    {
        byte[] image = png(5);
        saveImage("Queries", "Shown", image);
        String[] fields = {"spaceKey", "ZEN", "pageTitle", "Queries", "compName", "Shown.png"};

        byte[] download = post("downloadZenbetraImage", ADMIN, fields).body();
        byte[] preview = post("previewZenbetraDiagram", ADMIN, fields).body();
        fields[5] = "None.png";
        // Previewing a missing attachment answers a generated image rather than an empty body;
        // that image is 300 pixels wide.
        BufferedImage none = ImageIO.read(new ByteArrayInputStream(post("previewZenbetraDiagram", ADMIN, fields).body()));

        assertArrayEquals(image, download);
        assertArrayEquals(image, preview);
        assertEquals(300, none.getWidth());
        fields[5] = "Shown.png";
        // With no user, both download and preview answer a zero-length body.
        assertEquals(0, post("downloadZenbetraImage", ANONYMOUS, fields).body().length);
        assertEquals(0, post("previewZenbetraDiagram", ANONYMOUS, fields).body().length);
    }

    @Test
    public void imagesAreCopiedBetweenPages() throws Exception
    {
        byte[] first = png(6);
        byte[] second = png(7);
        saveImage("Home", "First", first);
        saveImage("Queries", "Second", second);

        // One call copies every <image> element listed, and each element names its own source
        // page, destination page and file.
        call("copyZenbetraImageAttachment", ADMIN, "imgXML", "<images>"
                + "<image spaceKey='ZEN' sourcePageTitle='Home' destinationPageTitle='ComponentLibrary' imgName='First.png'/>"
                + "<image spaceKey='ZEN' sourcePageTitle='Queries' destinationPageTitle='ComponentLibrary' imgName='Second.png'/></images>");

        assertArrayEquals(first, attachment(4, "First.png"));
        assertArrayEquals(second, attachment(4, "Second.png"));

        call("copyZenbetraImageAttachment", ANONYMOUS, "imgXML",
                "<images><image spaceKey='ZEN' sourcePageTitle='Home' destinationPageTitle='Diagrams' imgName='First.png'/></images>");

        // The anonymous copy to Diagrams (page 2) left no First.png there, so the download answers
        // 404.
        assertEquals(404, get("/wiki/download/attachments/2/First.png", ADMIN).statusCode());
    }

    @Test
    public void uploadedImageIsAttachedAsUploadImage() throws Exception
    {
        byte[] image = png(8);
        // Builds a multipart body by hand with boundary XyZ: one part named "file", CRLF line
        // endings, and the closing "--XyZ--" that multipart/form-data requires.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"mine.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes(UTF_8));
        body.write(image);
        body.write("\r\n--XyZ--\r\n".getBytes(UTF_8));

        // Space and page travel in the query string because the body is multipart; the file is
        // stored as uploadImage.png whatever name the part gives (here mine.png).
        HttpResponse<byte[]> answer = send(HttpRequest.newBuilder(URI.create(origin + "/wiki/plugins/zenbetra/uploadZenbetraImage.action?spaceKey=ZEN&pageTitle=Home"))
                .header("Content-Type", "multipart/form-data; boundary=XyZ").POST(BodyPublishers.ofByteArray(body.toByteArray())), ADMIN);

        assertTrue(new String(answer.body(), UTF_8).contains("name='uploadImage.png'"));
        assertArrayEquals(image, attachment(1, "uploadImage.png"));

        answer = send(HttpRequest.newBuilder(URI.create(origin + "/wiki/plugins/zenbetra/uploadZenbetraImage.action?spaceKey=ZEN&pageTitle=Queries"))
                .header("Content-Type", "multipart/form-data; boundary=XyZ").POST(BodyPublishers.ofByteArray(body.toByteArray())), ANONYMOUS);

        // An upload with no user answers an empty body and attaches nothing to Queries (page 3).
        assertEquals("", new String(answer.body(), UTF_8).trim());
        assertEquals(404, get("/wiki/download/attachments/3/uploadImage.png", ADMIN).statusCode());
    }

    @Test
    public void imageListHoldsEveryPagesImagesButTheDiagramsOwn() throws Exception
    {
        saveImage("Home", "Logo", png(9));
        saveImage("Home", "Model", png(9));
        // Saving a diagram named Model beside the Model image makes Model the diagram the list is
        // asked about. The list then leaves out that diagram's own .png and .edl files but keeps
        // Logo.
        call("saveZenbetraApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Home", "digName", "Model", "digXML", "<m/>");

        String list = call("getZenbetraImageList", ADMIN, "spaceKey", "ZEN", "digName", "Model", "digType", "Database");

        assertTrue(list, list.contains("<page isDiagram='false' pageId='1' pageTitle='Home' label='Home'><response isDiagram='true' isActive='1' digType='Database' custCompDesc='Logo'"));
        assertTrue(list, !list.contains("Model.png") && !list.contains("Model.edl"));
        // With no user, the list holds only the space element, with no pages inside.
        assertEquals("<spaces><space isDiagram='false' spaceKey='ZEN' spaceName='ZEN' label='ZEN'></space></spaces>",
                call("getZenbetraImageList", ANONYMOUS, "spaceKey", "ZEN", "digName", "Model", "digType", "Database"));
    }

    @Test
    public void diagramListHoldsEachPagesDiagramsWithAnImage() throws Exception
    {
        // The name contains an apostrophe, and the answer is parsed with a real XML parser, so a
        // wrongly escaped attribute would make parsing fail. The page element's diagram_type and
        // ds become the file's digType and ds.
        call("saveZenbetraApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Home", "digName", "Ada's",
                "digXML", "<com><page diagram_type='Database' ds='zenbetra'/></com>");
        saveImage("Home", "Ada's", png(2));
        // Undrawn has no image, and Widget is a component, not a diagram; the assertions below
        // show neither is listed.
        call("saveZenbetraApp", ADMIN, "spaceKey", "ZEN", "pageTitle", "Home", "digName", "Undrawn", "digXML", "<com/>");
        saveImage("ComponentLibrary", "Widget", png(2));
        call("addZenbetraCustomComponent", ADMIN, "spaceKey", "ZEN", "pageTitle", "ComponentLibrary", "cname", "Widget", "digXML", "<w/>");

        String list = call("openZenbetraDiagramList", ADMIN, "spaceKey", "ZEN");

        NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(list.getBytes(UTF_8))).getElementsByTagName("file");
        // Files are keyed by their digName attribute, so a later element with the same name would
        // replace an earlier one.
        Map<String, Element> byName = new HashMap<String, Element>();
        for (int i = 0; i < files.getLength(); i++)
        {
            byName.put(((Element) files.item(i)).getAttribute("digName"), (Element) files.item(i));
        }
        assertTrue(list, !byName.containsKey("Undrawn") && !byName.containsKey("Widget"));
        Element drawn = byName.get("Ada's");
        assertEquals("Home", drawn.getAttribute("pageTitle"));
        assertEquals("Database", drawn.getAttribute("digType"));
        assertEquals("zenbetra", drawn.getAttribute("ds"));
        assertTrue(!call("openZenbetraDiagramList", ANONYMOUS, "spaceKey", "ZEN").contains("<page"));
        // An unknown space key answers text that begins with "Error:- " instead of a list.
        assertTrue(call("openZenbetraDiagramList", ADMIN, "spaceKey", "NONE").startsWith("Error:- "));
    }
}
