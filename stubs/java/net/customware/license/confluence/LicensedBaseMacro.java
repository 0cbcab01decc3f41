// Stand-in for the licensing library (not its real class), for building and running the plugin without it:
// a macro that renders only while the plugin's TrueLicense LicenseManager verifies a licence, and otherwise says why not.
package net.customware.license.confluence;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import de.schlichtherle.license.LicenseManager;

import java.util.Map;

public abstract class LicensedBaseMacro
{
    protected abstract LicenseManager createLicenseManager();

    protected abstract String executeVerified(Map parameters, String body, RenderContext renderContext) throws MacroException;

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        try
        {
            createLicenseManager().verify();
        }
        catch (Exception e)
        {
            return "This plugin is not licensed: " + e.getLocalizedMessage();
        }
        return executeVerified(parameters, body, renderContext);
    }
}
