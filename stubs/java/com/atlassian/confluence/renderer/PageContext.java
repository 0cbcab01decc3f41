// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// the page that a macro is rendered on.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.RenderContext;

public class PageContext extends RenderContext
{
    private final Page page;

    public PageContext(Page page)
    {
        this.page = page;
    }

    public String getSpaceKey()
    {
        return page.getSpace().getKey();
    }

    public String getPageTitle()
    {
        return page.getTitle();
    }
}
