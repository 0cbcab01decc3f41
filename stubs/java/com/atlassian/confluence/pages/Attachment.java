// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// a file attached to a page.
package com.atlassian.confluence.pages;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Keeps an attachment's fields in memory; contents stream from the package-private data array, the
 * download path joins page id and file name.
 */
public class Attachment implements Cloneable
{
    private Page content;
    private String fileName;
    private String contentType;
    private String comment;
    private long fileSize;
    byte[] data;

    public Page getContent()
    {
        return content;
    }

    public void setContent(Page content)
    {
        this.content = content;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }

    public String getDownloadPath()
    {
        return "/download/attachments/" + content.getId() + "/" + fileName;
    }

    public InputStream getContentsAsStream()
    {
        return new ByteArrayInputStream(data);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
