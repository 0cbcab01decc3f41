// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// knows the web application's context path.
package com.atlassian.confluence.setup;

public class BootstrapManager
{
    private final String webAppContextPath;

    public BootstrapManager(String webAppContextPath)
    {
        this.webAppContextPath = webAppContextPath;
    }

    public String getWebAppContextPath()
    {
        return webAppContextPath;
    }
}
