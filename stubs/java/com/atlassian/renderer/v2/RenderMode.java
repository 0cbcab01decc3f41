// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// which renderings apply to a macro's body, as bit flags.
package com.atlassian.renderer.v2;

public class RenderMode
{
    public static final RenderMode NO_RENDER = new RenderMode(0L);

    private final long flags;

    private RenderMode(long flags)
    {
        this.flags = flags;
    }

    public static RenderMode suppress(long suppressed)
    {
        return new RenderMode(~suppressed);
    }
}
