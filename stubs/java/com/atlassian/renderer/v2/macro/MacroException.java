// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// a macro's failure.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception
{
    public MacroException(String message)
    {
        super(message);
    }
}
