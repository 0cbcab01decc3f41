// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// the pages' attachments, in memory; saving one of the same name replaces it.
package com.atlassian.confluence.pages;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class AttachmentManager
{
    private final Map<Long, Map<String, Attachment>> attachments = new HashMap<Long, Map<String, Attachment>>();

    private Map<String, Attachment> of(Page page)
    {
        Map<String, Attachment> ofPage = attachments.get(page.getId());
        if (ofPage == null)
        {
            ofPage = new LinkedHashMap<String, Attachment>();
            attachments.put(page.getId(), ofPage);
        }
        return ofPage;
    }

    public synchronized Attachment getAttachment(Page page, String fileName)
    {
        return of(page).get(fileName);
    }

    public synchronized List<Attachment> getLatestVersionsOfAttachments(Page page)
    {
        return new ArrayList<Attachment>(of(page).values());
    }

    public InputStream getAttachmentData(Attachment attachment)
    {
        return attachment.getContentsAsStream();
    }

    /**
     * previousVersion is ignored, and a saved attachment simply replaces any attachment with the
     * same name, whereas the wiki server keeps the older file as a previous version.
     */
    public synchronized void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException
    {
        attachment.data = IOUtils.toByteArray(data);
        of(attachment.getContent()).put(attachment.getFileName(), attachment);
    }

    public synchronized void removeAttachmentFromServer(Attachment attachment)
    {
        of(attachment.getContent()).remove(attachment.getFileName());
    }
}
