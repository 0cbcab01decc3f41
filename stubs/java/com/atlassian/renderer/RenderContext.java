// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// what a macro is rendered in.
package com.atlassian.renderer;

public class RenderContext
{
}
