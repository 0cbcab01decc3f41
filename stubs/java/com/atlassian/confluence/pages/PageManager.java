// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// the pages, in memory, in creation order.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

public class PageManager
{
    private final List<Page> pages = new ArrayList<Page>();

    public synchronized Page createPage(Space space, String title, String body)
    {
        Page page = new Page(pages.size() + 1, space, title, body);
        pages.add(page);
        return page;
    }

    public synchronized Page getPage(long id)
    {
        return id < 1 || id > pages.size() ? null : pages.get((int) id - 1);
    }

    public synchronized Page getPage(String spaceKey, String title)
    {
        for (Page page : pages)
        {
            if (page.getSpace().getKey().equals(spaceKey) && page.getTitle().equals(title))
            {
                return page;
            }
        }
        return null;
    }

    /**
     * currentOnly is ignored: this stub holds no old or trashed pages, which the wiki server also
     * returns when it is false.
     */
    public synchronized List<Page> getPages(Space space, boolean currentOnly)
    {
        List<Page> inSpace = new ArrayList<Page>();
        for (Page page : pages)
        {
            if (page.getSpace() == space)
            {
                inSpace.add(page);
            }
        }
        return inSpace;
    }
}
