// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// the base of the plugin's WebWork actions, on XWork's ActionSupport.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LanguageManager;
import com.opensymphony.xwork.ActionSupport;

public class ConfluenceActionSupport extends ActionSupport
{
    protected LanguageManager languageManager;
}
