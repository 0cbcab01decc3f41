// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// a wiki page of a space.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

public class Page
{
    private final long id;
    private final Space space;
    private final String title;
    private final String bodyAsString;

    public Page(long id, Space space, String title, String bodyAsString)
    {
        this.id = id;
        this.space = space;
        this.title = title;
        this.bodyAsString = bodyAsString;
    }

    public long getId()
    {
        return id;
    }

    public Space getSpace()
    {
        return space;
    }

    public String getTitle()
    {
        return title;
    }

    public String getBodyAsString()
    {
        return bodyAsString;
    }

    public void addAttachment(Attachment attachment)
    {
        attachment.setContent(this);
    }
}
